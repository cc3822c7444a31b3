package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.sticker.R

/**
 * A sticker of a sticker category grid; its id is the id of its [ImageStickerAsset].
 */
open class ImageStickerItem : AbstractIdItem {
    constructor(id: String, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: String, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_sticker

    override val isSelectable: Boolean
        get() = false

    companion object {
        @JvmField
        val CREATOR = creator { ImageStickerItem(it) }

        /** An item for the asset, showing the sticker itself. */
        @JvmStatic
        fun createFromAsset(asset: ImageStickerAsset) = ImageStickerItem(asset.id, null as String?, asset.stickerSource)
    }
}
