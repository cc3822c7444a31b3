package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.text_design.R

/**
 * A text design layout of the text design tool; its id is the id of the layout's asset.
 */
open class TextDesignItem : AbstractIdItem {
    constructor(id: String, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: String, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_text_design

    companion object {
        @JvmField
        val CREATOR = creator { TextDesignItem(it) }
    }
}
