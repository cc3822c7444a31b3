package ly.img.android.pesdk.backend.text_design.kotlin_extension

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Draws [text] scaled so that it spans the width of [frame], its top at the top of [frame].
 *
 * With [fixOffset] the drawn glyphs themselves (their ink bounds) are fitted, otherwise the text's
 * advance width from its origin, with the font's ascent as its top; that keeps the baselines of
 * lines of one size in step.
 */
fun Canvas.drawTextAccurateInFrame(text: String, paint: Paint, frame: RectF, fixOffset: Boolean) {
    if (text.isEmpty() || frame.width() <= 0f) return
    val align = paint.textAlign
    paint.textAlign = Paint.Align.LEFT
    try {
        val left: Float
        val top: Float
        val width: Float
        if (fixOffset) {
            val bounds = Rect().also { paint.getTextBounds(text, 0, text.length, it) }
            left = bounds.left.toFloat()
            top = bounds.top.toFloat()
            width = bounds.width().toFloat()
        } else {
            left = 0f
            top = paint.fontMetrics.ascent
            width = paint.measureText(text)
        }
        if (width <= 0f) return
        val scale = frame.width() / width
        save()
        translate(frame.left, frame.top)
        scale(scale, scale)
        drawText(text, -left, -top, paint)
        restore()
    } finally {
        paint.textAlign = align
    }
}
