/*
 * Draws a decorative, text-free row as filled shapes in the attribute text colour: a full
 * rectangle, two bands with either band optionally dotted, a pill, or a pill plus a shorter
 * centred pill. The constructor fixes the row height and shear angle. The inherited frame
 * positions each shape, and render picks the shape from the form type. Temporary MultiRects are
 * obtained from the pool and recycled once drawn.
 */
package ly.img.android.pesdk.backend.text_design.model.row.shearing

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A row with no words and dummy attributes, so its layout consists only of the shape chosen by
 * type.
 */
@Suppress("CanBePrimaryConstructorProperty")
internal class TextDesignRowForm(width: Float, height: Float, shearingAngle: Float = 0f, type: FormType) : TextDesignRow(Words(), width, TextDesignAttributes.DUMMY) {

    /**
     * Selects the branch taken in render; it can be reassigned after construction.
     */
    protected var type = type
    /**
     * The colour is read from attributes.textColor on first use only, so later colour changes on
     * the attributes do not reach this paint.
     */
    val paint by lazy {
        Paint().apply {
            isFilterBitmap = true
            isAntiAlias = true
            color = attributes.textColor
            style = Paint.Style.FILL
        }
    }

    /**
     * Overrides the inherited row height with the requested one, so the frame gets the shape's own
     * height.
     */
    init {
        size.height = height
        this.shearingAngle = shearingAngle
    }

    /**
     * A single element with empty text spanning textFrame, so the row takes up layout space
     * without drawing glyphs.
     */
    override fun calculateLayoutElements(): List<TextDesignElement> = arrayListOf(TextDesignElement("", textFrame, attributes.font))

    override fun render(canvas: Canvas) {
        when (type) {
            FormType.rect -> canvas.drawRect(frame, paint)
            FormType.doubleRect, FormType.doubleRectFirstPunctuated, FormType.doubleRectSecondPunctuated -> {

                // Splits the frame into thirds, filling the top and bottom third and leaving the
                // middle empty; for a height of 30 the bands span 0–10 and 20–30.
                val rowHeight = frame.height / 3
                val frame1 = MultiRect.obtain().apply {
                    top = frame.top
                    left = frame.left
                    right = left + frame.width
                    bottom = top + rowHeight
                }
                val frame2 = MultiRect.obtain().apply {
                    top = frame.top + 2 * rowHeight
                    left = frame.left
                    right = left + frame.width
                    bottom = top + rowHeight
                }
                with(canvas) {
                    when (type) {
                        FormType.doubleRect -> {
                            drawRect(frame1, paint)
                            drawRect(frame2, paint)
                        }
                        FormType.doubleRectFirstPunctuated -> {
                            fillRectHorizontalPunctuated(frame1, this)
                            drawRect(frame2, paint)
                        }
                        FormType.doubleRectSecondPunctuated -> {
                            drawRect(frame1, paint)
                            fillRectHorizontalPunctuated(frame2, this)
                        }
                        else -> throw RuntimeException()
                    }
                }
                frame1.recycle()
                frame2.recycle()
            }
            FormType.longLine -> {
                val height = frame.height / 2f

                MultiRect.obtain().apply {

                    top = frame.top
                    left = frame.left
                    right = left + frame.width
                    bottom = top + height
                    // A corner radius of half the band height gives fully rounded ends.
                    canvas.drawRoundRect(this, this.height / 2f, this.height / 2f, paint)

                }.recycle()
            }
            FormType.longAndShortLine -> {
                // With a height of 50, onePart is 10, so the long line spans 10–20 and the short
                // line spans 42.5–50. The short line is centred and half the frame width.
                val onePart = frame.height / 5f
                val twoPartsHeight = onePart * 0.75f

                val rect1 = MultiRect.obtain().apply {
                    top = frame.top + onePart
                    left = frame.left
                    right = left + frame.width
                    bottom = top + onePart
                }

                val shortLine = MultiRect.obtain().apply {
                    top = frame.bottom - twoPartsHeight
                    left = frame.centerX() - frame.width / 4f
                    right = frame.centerX() + frame.width / 4f
                    bottom = top + twoPartsHeight
                }

                with(canvas) {
                    drawRoundRect(rect1, rect1.height() / 2f, rect1.height() / 2f, paint)
                    drawRoundRect(shortLine, shortLine.height() / 2f, shortLine.height() / 2f, paint)
                }


                rect1.recycle()
                shortLine.recycle()
            }
        }
    }

    /**
     * Places dots with a diameter equal to the rect height, every two diameters. For a 100×10 rect
     * the centres fall at 5, 25, 45, 65 and 85. No dot is drawn when the width is not greater than
     * the height.
     */
    private fun fillRectHorizontalPunctuated(rect: MultiRect, canvas: Canvas) {
        val radius = rect.height / 2
        var startX = rect.left + radius
        val endX = rect.right - radius

        while (startX < endX) {
            canvas.drawCircle(startX, rect.centerY(), radius, paint)
            startX += radius * 4
        }
    }

    enum class FormType {
        rect, doubleRect, doubleRectFirstPunctuated, doubleRectSecondPunctuated, longLine, longAndShortLine
    }
}
