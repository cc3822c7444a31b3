/*
 * Edits one HSV color by touch, with a saturation and brightness field beside a vertical hue bar.
 * onSizeChanged lays out both rectangles and the hue gradient. onDraw rebuilds the field's shader
 * from the current hue on every frame and draws the markers. onTouchEvent maps the finger into the
 * hsv array, redraws and tells the listener. setSelectedColor writes the same state without
 * notifying, and selectedColor recombines it with the kept alpha.
 */
package ly.img.android.pesdk.ui.widgets.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Picks a color by hue (the bar on the right) and saturation and brightness (the field on the
 * left). The alpha of the selected color is kept.
 */
open class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnColorChanged {
        fun onColorPickerSelection(color: Int)
    }

    private val density = resources.displayMetrics.density
    /**
     * Hue in degrees, then saturation and value from 0 to 1; it starts as white.
     */
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var colorAlpha = 255
    private var listener: OnColorChanged? = null
    private val fieldRect = RectF()
    private val hueRect = RectF()
    private val fieldPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    /**
     * Set on ACTION_DOWN and kept for the whole gesture, so a drag that crosses into the other
     * area keeps editing the area it began in.
     */
    private var touchesHue = false

    fun setListener(listener: OnColorChanged?) {
        this.listener = listener
    }

    /** Shows [color] as the selection; the listener isn't told. */
    fun setSelectedColor(color: Int) {
        Color.colorToHSV(color, hsv)
        colorAlpha = Color.alpha(color)
        invalidate()
    }

    val selectedColor: Int
        get() = Color.HSVToColor(colorAlpha, hsv)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val padding = 8 * density
        val hueWidth = 24 * density
        // E.g. width 300 px at density 2: padding 16 and bar width 48 put the bar from 236 to 284
        // and the field from 16 to 220.
        hueRect.set(w - padding - hueWidth, padding, w - padding, h - padding)
        fieldRect.set(padding, padding, hueRect.left - padding, h - padding)
        // Seven evenly spaced stops at hues 0, 60, and so on up to 360, so the bar runs through
        // the hue circle from top to bottom.
        huePaint.shader = LinearGradient(
            0f, hueRect.top, 0f, hueRect.bottom,
            IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }, null, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (fieldRect.width() <= 0 || fieldRect.height() <= 0) return
        val pureHue = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        // White to the hue across, darkened to black downwards.
        fieldPaint.shader = ComposeShader(
            LinearGradient(fieldRect.left, 0f, fieldRect.right, 0f, Color.WHITE, pureHue, Shader.TileMode.CLAMP),
            LinearGradient(0f, fieldRect.top, 0f, fieldRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
            PorterDuff.Mode.MULTIPLY
        )
        canvas.drawRect(fieldRect, fieldPaint)
        canvas.drawRect(hueRect, huePaint)
        val x = fieldRect.left + hsv[1] * fieldRect.width()
        // Value is inverted, so full brightness sits at the top of the field.
        val y = fieldRect.top + (1 - hsv[2]) * fieldRect.height()
        canvas.drawCircle(x, y, 6 * density, markerPaint)
        val hueY = hueRect.top + hsv[0] / 360f * hueRect.height()
        canvas.drawLine(hueRect.left, hueY, hueRect.right, hueY, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A 4 dp margin left of the bar still counts as the hue bar.
            touchesHue = event.x >= hueRect.left - 4 * density
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (touchesHue) {
            // E.g. a touch halfway down gives 0.5 × 359.9 = 179.95 degrees.
            hsv[0] = ((event.y - hueRect.top) / hueRect.height()).coerceIn(0f, 1f) * 359.9f
        } else {
            hsv[1] = ((event.x - fieldRect.left) / fieldRect.width()).coerceIn(0f, 1f)
            hsv[2] = 1 - ((event.y - fieldRect.top) / fieldRect.height()).coerceIn(0f, 1f)
        }
        invalidate()
        // The listener is called on every touch event, including down and up, even when the color
        // stays the same.
        listener?.onColorPickerSelection(selectedColor)
        return true
    }
}
