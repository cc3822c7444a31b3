package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * An overlay of the overlay list; its id is the id of its overlay asset.
 */
open class OverlayItem : AbstractIdItem {
    constructor(id: String, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: String, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_overlay

    companion object {
        @JvmField
        val CREATOR = creator { OverlayItem(it) }
    }
}
