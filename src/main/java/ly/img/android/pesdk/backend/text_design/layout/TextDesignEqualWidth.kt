/*
 * Sets fixed insets and line spacing, upper-cases the text before layout, and takes its background
 * from a picker over TextDesignEqualWidthBackground.backgrounds. The picker sits in seedPool, so
 * reseeding that pool changes which background a layout gets, and every read of background asks
 * the picker again.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground
import java.util.Locale

/**
 * Upper-case rows, each scaled to the same width, framed by one of the
 * [TextDesignEqualWidthBackground]s drawn in the insets.
 */
open class TextDesignEqualWidth : TextDesign {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    /**
     * This block runs after the superclass constructor for every constructor, including the Parcel
     * one, so these fixed values replace any the parent set.
     */
    init {
        // Insets and spacing are fractions of the width. At width 1000, 0.12 comes to 120, 0.15 to
        // 150, and the 0.02 spacing leaves 20 between rows.
        relativeInsets.set(0.12f, 0.15f, 0.12f, 0.15f)
        relativeLineSpacing = 0.02f
    }

    /**
     * The list is passed as a lambda rather than as a value. alsoAddTo puts the picker into
     * seedPool, so it is seeded together with the design.
     */
    private val pseudoRandomBackground =
        PseudoArrayRandom<TextDesignEqualWidthBackground> { TextDesignEqualWidthBackground.backgrounds }.alsoAddTo(seedPool)

    // A new pick on each layout, from the seed.
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackground.get()

    /**
     * Upper-casing happens after the parent's own text changes, in the device's default locale, so
     * the result for letters such as i depends on that locale.
     */
    override fun modifiedText(inputText: String): String = super.modifiedText(inputText).uppercase(Locale.getDefault())

    companion object {
        const val ID = "imgly_text_design_equal_width"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_abril_fatface_regular", "imgly_font_roboto_black")

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignEqualWidth> {
            override fun createFromParcel(source: Parcel) = TextDesignEqualWidth(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignEqualWidth>(size)
        }
    }
}
