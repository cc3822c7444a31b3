/*
 * Uppercases the text, then picks each row's font by its character count and sets the letter case
 * again per font. At most one row per layout becomes a row with a pair of decorative images. When
 * decorations are visible, a full-width random image row is added above and below the text rows.
 * The layout hooks share state: modifiedLines records the line count that randomLayoutRow uses to
 * find the first and last rows, and generateLayoutData clears the flag that limits image rows to
 * one.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignSunshine : TextDesign {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    /**
     * Subclass init blocks run later and may replace these insets, as TextDesignParticles does.
     */
    init {
        relativeLineSpacing = 0.033333335f
        relativeInsets.setTop(0f)
        relativeInsets.setLeft(0f)
        relativeInsets.setBottom(0f)
        relativeInsets.setRight(0f)
    }

    /**
     * Set by modifiedLines for the current text. randomLayoutRow compares row numbers against it
     * to find the last row.
     */
    private var lineCount = 0

    protected var relativeFormHeight = RELATIVE_FORM_HEIGHT

    /**
     * A true draw makes randomLayoutRow build a plain row. Because it is checked first, a value is
     * drawn for every row.
     */
    val pseudoRandomUseImageRow = PseudoBoolRandom()
        .alsoAddTo(seedPool)

    private val pseudoRandomRowType =
        PseudoListRandom { DECORATIVES }
            .alsoAddTo(seedPool)

    private val pseudoRandomLineDecorativeType =
        PseudoRangeRandom { 0..1 }
            .alsoAddTo(seedPool)


    /**
     * If fonts holds the default identifiers in order, a three-character row keeps wolesbro,
     * wolesbro and montserrat_light, and index 4 gives 4 % 3 = 1, which is wolesbro. A
     * four-character row keeps only montserrat_light. The filtered list must not be empty, because
     * a modulo by zero throws.
     */
    override fun fontForRow(index: Int, words: Words): FontAsset {
        var possibleFonts = fonts.asList()
        val count = words.countNumberOfCharacters()

        // Short rows only use the fonts listed for their length.
        when {
            count in 0..3 -> {
                possibleFonts =
                    possibleFonts.filter { INVALID_FONTS_IF_LESS_THEN_4_CHARS.contains(it.id) }
            }
            count == 4 -> {
                possibleFonts =
                    possibleFonts.filter { INVALID_FONTS_IF_LESS_THEN_5_CHARS.contains(it.id) }
            }
        }

        return possibleFonts[index % possibleFonts.size]
    }

    /**
     * Uppercasing uses the device's default locale, so the result can differ between locales.
     */
    override fun modifiedText(inputText: String): String {
        return super.modifiedText(inputText).uppercase(java.util.Locale.getDefault())
    }

    /**
     * Records the line count and passes the lines through unchanged.
     */
    override fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
        lineCount = inputLines.size
        return inputLines
    }

    private var decorativeRowCreated = false

    /**
     * Clears the one-image-row flag before each layout, so an image row from an earlier text does
     * not block one here.
     */
    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        decorativeRowCreated = false
        return super.generateLayoutData(text, width)
    }

    override fun randomLayoutRow(
        words: Words,
        rowNumber: Int,
        width: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow {

        // The case is set again per font, so the uppercased text becomes lowercase for wolesbro.
        val modifiedWords =
            when (attributes.font.id) {
                "imgly_font_wolesbro" -> words.copyInLowerCase()
                "imgly_font_permanent_marker" -> words.copyInUpperCase()
                else -> words
            }

        // True for the first and last row only when a subclass limits decoration to inner rows.
        val isMiddleRow = getDecorativeRowsInTheMiddleOnly()
                && (rowNumber == 0 || rowNumber == lineCount - 1)

        // At most one decorated image row per layout.
        return if (pseudoRandomUseImageRow.get() || decorativeRowCreated || isMiddleRow) {
            TextDesignRowSingle(modifiedWords, width, attributes)
        } else {
            decorativeRowCreated = true

            // Destructuring reads the first two array entries.
            val (image1, image2) = getRandomDecoratorImages()

            TextDesignRowImage(
                modifiedWords,
                width,
                attributes, image1, image2
            )

        }
    }

    protected open fun getDecorativeRowsInTheMiddleOnly() = false

    override fun layoutRows(lines: ArrayList<Words>, totalWidth: Float): MutableList<TextDesignRow> {
        // The base returns a read-only List, but rows are added to it below.
        val superLayoutRows = super.layoutRows(lines, totalWidth).toMutableList()

        if (!getDecorationsVisible()) {
            return superLayoutRows
        }

        // These are two independent draws, so the top and bottom rows may use the same image.
        val firstType = pseudoRandomRowType.get()
        val secondType = pseudoRandomRowType.get()

        // The height scales with width: with the default 0.0625 and a width of 800, the row is 50
        // tall.
        val firstDecoRow = TextDesignRowSingleImage(
            totalWidth,
            relativeFormHeight * totalWidth,
            firstType
        )
        firstDecoRow.layout()
        val lastDecoRow =
            TextDesignRowSingleImage(totalWidth,
                relativeFormHeight * totalWidth,
                secondType
            )
        lastDecoRow.layout()

        // Inserting at 0 and then appending puts the image rows before and after all text rows.
        superLayoutRows.add(0, firstDecoRow)
        superLayoutRows.add(lastDecoRow)

        return superLayoutRows
    }

    protected open fun getRandomDecoratorImages(): Array<ImageSource> {
        // A draw of 0 or 1 selects one pair of decorative images.
        return when (pseudoRandomLineDecorativeType.get()) {
            0 -> arrayOf(
                ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03),
                ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04)
            )
            1 -> arrayOf(
                ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07),
                ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08)
            )
            else -> throw RuntimeException("RandomOutOfRange")
        }
    }

    protected open fun getDecorationsVisible() = true


    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignSunshine> {
            override fun createFromParcel(parcel: Parcel): TextDesignSunshine {
                return TextDesignSunshine(parcel)
            }

            override fun newArray(size: Int): Array<TextDesignSunshine?> {
                return arrayOfNulls(size)
            }
        }

        const val ID = "imgly_text_design_sunshine"

        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_permanent_marker",
            "imgly_font_wolesbro",
            "imgly_font_wolesbro",
            "imgly_font_montserrat_light"
        )

        /**
         * fontForRow keeps only these fonts for rows of exactly four characters.
         */
        private val INVALID_FONTS_IF_LESS_THEN_5_CHARS =
            listOf("imgly_font_montserrat_light")

        /**
         * fontForRow keeps only these fonts for rows of zero to three characters.
         */
        private val INVALID_FONTS_IF_LESS_THEN_4_CHARS =
            listOf("imgly_font_montserrat_light", "imgly_font_wolesbro")

        /**
         * The four image types that pseudoRandomRowType draws from for the rows above and below
         * the text.
         */
        internal val DECORATIVES = listOf(
            TextDesignRowSingleImage.decorative1,
            TextDesignRowSingleImage.decorative2,
            TextDesignRowSingleImage.decorative3,
            TextDesignRowSingleImage.decorative4
        )

        private const val RELATIVE_FORM_HEIGHT = .0625f
    }
}
