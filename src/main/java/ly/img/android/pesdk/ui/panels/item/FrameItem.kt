package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.frame.R

/**
 * A frame of the frame list; its id is the id of its frame asset.
 */
open class FrameItem : AbstractIdItem {
    constructor(id: String, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: String, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_frame

    companion object {
        @JvmField
        val CREATOR = creator { FrameItem(it) }
    }
}
