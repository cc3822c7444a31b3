package ly.img.android.pesdk.assets.frame.basic

import android.graphics.Rect
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * The default frames: none, two that fit any aspect (nine-patch images of 300 x 300 with caps of 60)
 * and a square one.
 */
object FramePackBasic {

    /** The frame assets, to add to the asset config. */
    @JvmStatic
    fun getFrameAssets(): List<FrameAsset> = listOf(
        FrameAsset.NONE_FRAME,
        FrameAsset("imgly_frame_wood", ImageSource.create(R.drawable.imgly_frame_wood), Rect(60, 60, 60, 60), 0.075f),
        FrameAsset("imgly_frame_dots", ImageSource.create(R.drawable.imgly_frame_dots), Rect(60, 60, 60, 60), 0.05f),
        FrameAsset("imgly_frame_polaroid", CropAspectAsset("imgly_crop_1_1", 1, 1), ImageSource.create(R.drawable.imgly_frame_polaroid))
    )

    /** The frame list of the frame tool, one item per asset of [getFrameAssets]. */
    @JvmStatic
    fun getFramePack(): DataSourceIdItemList<FrameItem> = DataSourceIdItemList<FrameItem>().apply {
        add(FrameItem(FrameAsset.NONE_FRAME_ID, "None", ImageSource.create(R.drawable.imgly_icon_option_none)))
        add(FrameItem("imgly_frame_wood", "Wood", ImageSource.create(R.drawable.imgly_frame_wood)))
        add(FrameItem("imgly_frame_dots", "Dots", ImageSource.create(R.drawable.imgly_frame_dots)))
        add(FrameItem("imgly_frame_polaroid", "Polaroid", ImageSource.create(R.drawable.imgly_frame_polaroid)))
    }
}
