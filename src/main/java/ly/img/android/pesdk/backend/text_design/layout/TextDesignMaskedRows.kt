package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * A multi-line row on the background of [type], sized as [TextDesignMasked] sizes its box rows:
 * square, or at least [TextDesignMasked.RowType.minimumHeightRatio] of its width high.
 */
internal fun maskedMultilineRow(
    type: TextDesignMasked.RowType,
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    squareLayout: Boolean,
    masked: Boolean
): TextDesignRow = TextDesignRowMultiline(
    words, width, attributes, type.image, type.insets(width), type.capInsets, -1, 0f, false, 0.7f
).apply {
    size.height = if (squareLayout) size.width else size.height.butMin(size.width * type.minimumHeightRatio)
    this.masked = masked
}

/**
 * A [TextDesignMasked] whose every row is a [maskedMultilineRow] on one of its [rowTypes], each
 * picked and masked or not by the seed.
 */
abstract class TextDesignMaskedMultiline : TextDesignMasked {

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    /** The backgrounds that the rows are picked from. */
    protected abstract val rowTypes: List<TextDesignMasked.RowType>

    private val pseudoRandomRowType = PseudoListRandom { rowTypes }.alsoAddTo(seedPool)
    private val pseudoRandomIsMasked = PseudoBoolRandom().alsoAddTo(seedPool)

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        attributes.alignment = alignment
        return maskedMultilineRow(pseudoRandomRowType.get(), words, width, attributes, squareLayout, pseudoRandomIsMasked.get())
    }
}
