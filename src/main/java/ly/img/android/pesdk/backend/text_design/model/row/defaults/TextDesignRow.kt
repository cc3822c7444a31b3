package ly.img.android.pesdk.backend.text_design.model.row.defaults

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A single text row, consisting out of a single text input.
 */
abstract class TextDesignRow(
        val words: Words,
        val width: Float,
        var attributes: TextDesignAttributes
) {
    /**
     * The maximal size of the TextDesignRow. The height my be changed if the initialisation
     * of the layout takes place.
     */
    var size: SizeValue = SizeValue(width, 0f)

    /**
     * Kept as state on the row; the rendering shown here never reads it.
     */
    var shearingAngle: Float = 0f

    /**
     * Returns a newly obtained rect on every read, built from the current size, so a change to
     * size.height appears on the next read.
     */
    open protected val frame: MultiRect get() = MultiRect.obtain(0f, 0f, size.width, size.height)

    open protected val textFrame: MultiRect get() = MultiRect.obtain(frame)

    protected var elements: List<TextDesignElement> = emptyList()
        get() {
            // An empty list is taken to mean "not yet laid out", so a row whose layout yields no
            // elements recomputes it on every read.
            if (field.isEmpty()) {
                field = calculateLayoutElements()
            }
            // if the layout failed we still going to return the empty list
            return field
        }

    /**
     * To invalidate the current layout.
     */
    fun layout() {
        // Recomputes even when elements already exist, which also updates size.height as the
        // layout sets it.
        elements = calculateLayoutElements()
    }


    /**
     * Render all information that is backed inside the [TextDesignRow].
     *
     * @param canvas This is the canvas that has to be drawn on. The clipping and scale will be
     * already done inside the canvas.
     */
    open fun render(canvas: Canvas) {
        // Every element is drawn at this fixed size and fitted to its frame, so the final scale
        // comes from the frame, not the font size.
        val renderFontSize = Companion.RENDER_FONT_SIZE

        elements.forEach {
            // Each element is drawn between save and restore, so whatever drawTextAccurateInFrame
            // does to the canvas does not carry over to the next element.
            canvas.save()

            val text = it.text
            val font = DrawableFont(it.font)

            val paint = TextPaint().apply {
                typeface = font.font
                isAntiAlias = true
                isFilterBitmap = true
                textAlign = Paint.Align.LEFT
                // This replaces the LEFT alignment set just above, so attributes.alignment is what
                // takes effect.
                textAlign = attributes.alignment
                textSize = renderFontSize
                color = attributes.textColor
            }

            canvas.drawTextAccurateInFrame(text, paint, textFrame(it, renderFontSize), it.fixOffset)
            canvas.restore()
        }
    }

    /**
     * Returns the textFrame for the given [TextDesignElement] and a given fontSize.
     */
    open fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect = MultiRect.obtain(element.frame)

    /**
     * Calculate the size and the position of all elements inside the [TextDesignRow].
     *
     * @return returns the [TextDesignElement] list containing the calculated frames for all in this row used
     * words.
     */
    protected abstract fun calculateLayoutElements(): List<TextDesignElement>

    open fun willRender(canvas: Canvas) {}

    open fun didRender(canvas: Canvas) {}

    companion object {
        /**
        * The render size of the text of the TextRowDesign. This size is static and not
        * scales with the resulting size of the image. Depending on the actual Font of the First
        * [TextDesignRow] words.
        */
        const val RENDER_FONT_SIZE = 1000f
    }

}
