package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Paint
import android.graphics.Rect
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import kotlin.math.abs

/**
 * A masked row that breaks its words into several lines inside the insets of its background.
 *
 * The number of lines is chosen so that the text block's height is closest to
 * [heightToWidthRatio] times its width. With [fillLineWidth] each line is scaled to the full
 * width, otherwise all lines share one size and are placed by the attributes' alignment.
 * [lineSpacing] is the gap between lines, relative to a line's height. The block is centred
 * vertically in the row, whatever height the row ends up with.
 */
open class TextDesignRowMultiline(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    image: ImageSource?,
    imageInsets: MultiRect,
    capInsets: Rect?,
    backgroundColor: Int,
    val lineSpacing: Float = 0f,
    val fillLineWidth: Boolean = false,
    val heightToWidthRatio: Float = 0.7f
) : TextDesignRowMasked(words, width, attributes, image, imageInsets, capInsets, backgroundColor) {

    private var contentHeight = 0f

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        val allWords = Words(words.flatMap { it.split(' ') }.filter { it.isNotEmpty() })
        if (allWords.isEmpty()) return ArrayList()

        val paint = DrawableFont(attributes.font).paint.apply { textSize = RENDER_FONT_SIZE }
        val lineHeight = paint.fontMetrics.let { it.descent - it.ascent }
        val area = textFrame
        val areaWidth = area.width()

        var bestLines = listOf(allWords.joinToString(" "))
        var bestScore = Float.MAX_VALUE
        for (count in 1..minOf(allWords.size, MAX_LINES)) {
            val lines = allWords.joined(count)
            val widths = lines.map { paint.measureText(it) }
            val blockHeight = if (fillLineWidth) {
                widths.sumOf { (lineHeight * (1 + lineSpacing) / it).toDouble() }.toFloat() - lineHeight * lineSpacing / widths.last()
            } else {
                (count + (count - 1) * lineSpacing) * lineHeight / widths.maxOrNull()!!
            }
            // blockHeight is in widths of the block here.
            val score = abs(blockHeight - heightToWidthRatio)
            if (score < bestScore) {
                bestScore = score
                bestLines = lines
            }
        }

        val widest = bestLines.maxOf { paint.measureText(it) }
        var y = 0f
        var lastGap = 0f
        val elements = bestLines.map { line ->
            val lineWidth = paint.measureText(line)
            val scale = areaWidth / if (fillLineWidth) lineWidth else widest
            val left = when (attributes.alignment) {
                Paint.Align.LEFT -> area.left
                Paint.Align.CENTER -> area.left + (areaWidth - lineWidth * scale) / 2f
                Paint.Align.RIGHT -> area.right - lineWidth * scale
            }
            val frame = MultiRect.obtain(left, area.top + y, left + lineWidth * scale, area.top + y + lineHeight * scale)
            lastGap = lineHeight * scale * lineSpacing
            y += lineHeight * scale + lastGap
            TextDesignElement(line, frame, attributes.font)
        }.toMutableList()
        contentHeight = y - lastGap
        size.height = maxOf(size.height, contentHeight + imageInsets.top + imageInsets.bottom)
        return elements
    }

    override fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
        val free = (textFrame.height() - contentHeight) / 2f
        return MultiRect.obtain(element.frame).apply { offset(0f, free.coerceAtLeast(0f)) }
    }

    companion object {
        const val RENDER_FONT_SIZE = 1000f
        private const val MAX_LINES = 12
    }
}
