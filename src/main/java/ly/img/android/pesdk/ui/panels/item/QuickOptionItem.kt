/*
 * Forwards the id, name and thumbnail to OptionItem, swaps in the quick option layout and reports
 * itself as not selectable; it keeps no fields, so its parcel matches OptionItem's.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A button of a quick option bar: triggers an action, never stays selected.
 */
open class QuickOptionItem : OptionItem {
    constructor(id: Int, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: Int, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_quick_option

    /**
     * Returns false for every instance, in place of the true that AbstractItem gives.
     */
    override val isSelectable: Boolean
        get() = false

    companion object {
        @JvmField
        val CREATOR = creator { QuickOptionItem(it) }
    }
}
