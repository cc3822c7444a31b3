package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.block.TextDesignRowTriple
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById
import java.util.Locale

/**
 * A type of TextDesign.
 * A implementation which randomizes the lines in different ways.
 *
 * For general information read the information about this package.
 */
open class TextDesignBlocks : TextDesign {
    protected lateinit var banderoles: List<TextDesignBanderole>

    override var background: TextDesignBackground? = null

    /**
     * Creates a TextDesignBlocks with the default values.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS, DEFAULT_BANDEROLES)

    /**
     * Creates a TextDesignBlocks.
     *
     * @param identifier The identifier to use to reference this AbstractAsset
     * @param fonts The list of font identifiers to be used.
     * @param banderoles The list of TextDesignBanderole to be used.
     */
    constructor(
        identifier: String,
        fonts: List<String>,
        banderoles: List<TextDesignBanderole> = DEFAULT_BANDEROLES
    ) : super(identifier, fonts) {
        this.banderoles = banderoles
        // Blocks use no insets and line spacing of 0.5/60 of the width.
        relativeInsets.set(0f, 0f, 0f, 0f)
        relativeLineSpacing = 0.5f / 60f
    }

    /**
     * Creates a TextDesignBlocks with the a given parcel.
     *
     * @param parcel The parcel to create the TextDesignBlocks from.
     */
    constructor(parcel: Parcel) : super(parcel) {
        relativeInsets.set(0f, 0f, 0f, 0f)
        relativeLineSpacing = 0.5f / 60f
        // Read after super(parcel) so the order matches writeToParcel: base fields and font
        // identifiers first, then the banderoles.
        banderoles = parcel.createTypedArrayList(TextDesignBanderole.CREATOR)!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeTypedList(banderoles)
    }

    /**
     * Upper-cased after the base class has replaced line breaks and tabs, using the device locale.
     */
    override fun modifiedText(inputText: String): String = super.modifiedText(inputText).uppercase(Locale.getDefault())

    protected var hasMaskedText = false

    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        // Reset for each layout so that each generated layout can get its own masked row.
        hasMaskedText = false
        return super.generateLayoutData(text, width)
    }

    /**
     * These sources are added to seedPool too, so setSeed reseeds them along with the base class
     * draws.
     */
    private val pseudoRandomRowTypeLessThan3Words =
        PseudoRangeRandom { 0..2 }.alsoAddTo(seedPool)
    private val pseudoRandomRowTypeMoreThan3Words =
        PseudoRangeRandom { 0..3 }.alsoAddTo(seedPool)
    private val pseudoRandomBanderoles =
        PseudoListRandom<TextDesignBanderole> { banderoles }.alsoAddTo(seedPool)

    override fun randomLayoutRow(
        words: Words,
        index: Int,
        width: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow {
        // Rows with fewer than three words are masked in 1 of 3 cases; longer rows pick from four
        // row types.
        return if (words.size < 3) {
            val type = when (pseudoRandomRowTypeLessThan3Words.get()) {
                0 -> TextMaskType.masked
                1, 2 -> TextMaskType.noMask
                else -> throw RuntimeException("Random out of range")
            }
            layoutRow(words, type, width, attributes)
        } else {
            when (pseudoRandomRowTypeMoreThan3Words.get()) {
                0 -> TextDesignRowTriple(words, width, attributes, TextDesignRowTriple.Orientation.left)
                1 -> TextDesignRowTriple(words, width, attributes, TextDesignRowTriple.Orientation.right)
                2 -> layoutRow(words, TextMaskType.masked, width, attributes)
                3 -> TextDesignRowSingle(words, width, attributes)
                else -> throw RuntimeException("Random out of range")
            }
        }
    }

    /**
     * A internal type for deciding which type of row is used.
     */
    protected enum class TextMaskType {
        noMask,
        masked
    }

    /**
     * Creates a [TextDesignRow] for the [words]; only the first masked row of a layout becomes a [TextDesignRowMasked].
     *
     * @param words The words to create the row with.
     * @param type The type to use for creating the row.
     * @param width The maximum width of the row.
     * @param attributes The attributes of the row.
     *
     * @return The created [TextDesignRow] fot the [words].
     */
    protected open fun layoutRow(
        words: Words,
        type: TextMaskType,
        width: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow {
        // Once a masked row exists in this layout, later masked requests fall back to a plain
        // single row, so at most one banderole appears.
        val newType = if (hasMaskedText) TextMaskType.noMask else type
        return when (newType) {
            TextMaskType.masked -> {
                hasMaskedText = true
                val banderole = pseudoRandomBanderoles.get()
                // The masked row uses the banderole's own font with centred text instead of the
                // row font passed in.
                val font: FontAsset = assetConfig.requireAssetById(FontAsset::class, banderole.fontId)
                val maskedAttributes = TextDesignAttributes(font = font, alignment = Paint.Align.CENTER)
                val mask: ImageSource = banderole.image
                val insets: MultiRect = banderole.insets(width)
                TextDesignRowMasked(words, width, maskedAttributes, mask, insets, null, -1)
            }
            TextMaskType.noMask -> TextDesignRowSingle(words, width, attributes)
        }
    }

    companion object {
        /** The unique identifier for this type */
        const val ID = "imgly_text_design_blocks"

        /** The default value for the [fontIdentifiers] */
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_campton_bold")
        /** The default value for the [banderoles]. */
        private val DEFAULT_BANDEROLES = listOf(TextDesignBanderole.rectangle, TextDesignBanderole.small)

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocks> = object : Parcelable.Creator<TextDesignBlocks> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocks(source)

            override fun newArray(size: Int): Array<TextDesignBlocks?> = arrayOfNulls(size)
        }
    }
}
