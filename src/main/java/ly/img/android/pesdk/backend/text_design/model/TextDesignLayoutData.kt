package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * The layout of a text in a text design: its rows, stacked top down with [relativeLineSpacing]
 * between them, inside [relativeInsets]; insets and spacing are fractions of [width].
 */
class TextDesignLayoutData(
    val text: String,
    val lines: List<Words>,
    val relativeInsets: MultiRect,
    val relativeLineSpacing: Float,
    val rows: List<TextDesignRow>,
    val background: TextDesignBackground?,
    val width: Float
) {
    /** The whole size: [width] by the rows, their spacing and the top and bottom insets. */
    val size: SizeValue
        get() {
            val rowsHeight = rows.sumOf { it.size.height.toDouble() }.toFloat()
            val spacing = relativeLineSpacing * width * (rows.size - 1).coerceAtLeast(0)
            return SizeValue(width, rowsHeight + spacing + (relativeInsets.top + relativeInsets.bottom) * width)
        }
}
