/*
 * A text tool option built from its id alone: labelOf and iconOf map a known button id to its
 * string and drawable resource, and TextStickerQuickOption reuses both maps. An id without an
 * entry yields 0.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.ui.text.R

/**
 * An option of the text tool, named by its id (an `R.id.btn_text_*` id) alone; the id gives its
 * label and icon.
 */
open class TextStickerOption : OptionItem {
    constructor(id: Int) : super(id, labelOf(id), icon(iconOf(id)))

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = creator { TextStickerOption(it) }

        internal fun labelOf(id: Int) = when (id) {
            R.id.btn_text_font -> R.string.pesdk_text_button_font
            R.id.btn_text_style -> R.string.pesdk_text_button_style
            R.id.btn_text_color -> R.string.pesdk_text_button_color
            R.id.btn_text_background_color -> R.string.pesdk_text_button_backgroundColor
            R.id.btn_text_alignment -> R.string.pesdk_text_button_alignment
            R.id.btn_text_apply -> R.string.pesdk_text_button_add
            R.id.btn_text_input -> R.string.pesdk_text_button_edit
            else -> 0
        }

        // Only four ids have icons here; the color, background color and alignment ids yield 0,
        // and TextStickerAlignOption then sets its own thumbnail.
        internal fun iconOf(id: Int) = when (id) {
            R.id.btn_text_font -> R.drawable.imgly_icon_option_font
            R.id.btn_text_style -> R.drawable.imgly_icon_option_style
            R.id.btn_text_apply -> R.drawable.imgly_icon_add
            R.id.btn_text_input -> R.drawable.imgly_icon_edit
            else -> 0
        }
    }
}
