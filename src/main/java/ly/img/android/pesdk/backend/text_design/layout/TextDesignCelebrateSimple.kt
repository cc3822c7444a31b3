/*
 * Narrows the celebrate layout to one font and chooses each row's mask from its position alone.
 * The two-argument constructor passes no banderoles, so the parent's default list applies.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A [TextDesignCelebrate] with one banderole on the first row and plain rows below it.
 */
open class TextDesignCelebrateSimple : TextDesignCelebrate {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    /**
     * Index 0 gets TextMaskType.masked and every other index gets noMask, so a three-row text
     * comes out as masked, noMask, noMask. layoutRow builds each row with that mask type, and
     * nothing here depends on the seed.
     */
    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow =
        layoutRow(words, if (index == 0) TextMaskType.masked else TextMaskType.noMask, width, attributes)

    companion object {
        const val ID = "imgly_text_design_celebrate_simple"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_rasa_regular")

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignCelebrateSimple> {
            override fun createFromParcel(source: Parcel) = TextDesignCelebrateSimple(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignCelebrateSimple>(size)
        }
    }
}
