package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.ui.text.R

/**
 * A font shown as a larger preview of its name, kept in step with the font list.
 */
open class FontPreviewItem : FontItem {
    constructor(id: String, name: String?) : super(id, name)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_font_preview

    companion object {
        @JvmField
        val CREATOR = creator { FontPreviewItem(it) }
    }
}
