package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.ui.text_design.R

/**
 * The quick option that inverts a text design; shown activated while the design is inverted.
 */
open class TextDesignInvertOption : ActivatableOption {
    constructor(id: Int) : super(id, R.string.pesdk_textDesign_button_invert, R.drawable.imgly_icon_option_invert)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR = creator { TextDesignInvertOption(it) }
    }
}
