package ly.img.android.pesdk.assets.overlay.basic

import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode
import ly.img.android.pesdk.ui.panels.item.OverlayItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/** The default overlays: none and three images blended over the photo. */
object OverlayPackBasic {

    /** The overlay assets, to add to the asset config. */
    @JvmStatic
    fun getOverlayAssets(): List<OverlayAsset> = listOf(
        OverlayAsset.NONE_BACKDROP,
        OverlayAsset("imgly_overlay_golden", R.drawable.imgly_overlay_golden, BlendMode.NORMAL, 0.6f),
        OverlayAsset("imgly_overlay_lightleak", R.drawable.imgly_overlay_lightleak, BlendMode.NORMAL, 0.5f),
        OverlayAsset("imgly_overlay_rain", R.drawable.imgly_overlay_rain, BlendMode.NORMAL, 0.4f)
    )

    /** The overlay list of the overlay tool, one item per asset of [getOverlayAssets]. */
    @JvmStatic
    fun getOverlayPack(): DataSourceIdItemList<OverlayItem> = DataSourceIdItemList<OverlayItem>().apply {
        add(OverlayItem(OverlayAsset.NONE_BACKDROP_ID, "None", ImageSource.create(R.drawable.imgly_icon_option_none)))
        add(OverlayItem("imgly_overlay_golden", "Golden", ImageSource.create(R.drawable.imgly_overlay_golden)))
        add(OverlayItem("imgly_overlay_lightleak", "Light leak", ImageSource.create(R.drawable.imgly_overlay_lightleak)))
        add(OverlayItem("imgly_overlay_rain", "Rain", ImageSource.create(R.drawable.imgly_overlay_rain)))
    }
}
