package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.ui.text_design.R

/**
 * A quick option of the text design tool, named by its id alone (5 add, 2 delete).
 */
open class TextDesignQuickOption : QuickOptionItem {
    constructor(id: Int) : super(id, LABELS[id]?.first ?: 0, icon(LABELS[id]?.second ?: 0))

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = creator { TextDesignQuickOption(it) }

        private val LABELS = mapOf(
            5 to (R.string.pesdk_textDesign_button_add to R.drawable.imgly_icon_add),
            2 to (R.string.pesdk_textDesign_button_delete to R.drawable.imgly_icon_delete)
        )
    }
}
