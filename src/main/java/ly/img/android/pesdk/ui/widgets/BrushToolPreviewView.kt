package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import ly.img.android.pesdk.utils.RelativeContext

/**
 * Shows the brush tip: a dot of the brush size whose edge fades out the more, the softer the
 * brush is. The size is relative to the smaller side of this view (see [relativeContext]).
 */
open class BrushToolPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var size = 0f
    private var hardness = 1f

    /** Converts between sizes in pixels and sizes relative to this view. */
    val relativeContext: RelativeContext
        get() = RelativeContext(0.0, 0.0, width.toDouble().coerceAtLeast(1.0), height.toDouble().coerceAtLeast(1.0))

    /** The diameter of the brush, relative to the smaller side of the view. */
    fun setSize(size: Float) {
        this.size = size
    }

    /** From 0 (fades out over the whole radius) to 1 (hard edge). */
    fun setHardness(hardness: Float) {
        this.hardness = hardness.coerceIn(0f, 1f)
    }

    fun update() = invalidate()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = (relativeContext.toAbsoluteSize(size.toDouble()) / 2).toFloat()
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        // Full color inside the hard core, then fading to transparent at the rim.
        paint.shader = RadialGradient(
            cx, cy, radius,
            intArrayOf(Color.WHITE, Color.WHITE, Color.TRANSPARENT),
            floatArrayOf(0f, hardness.coerceAtMost(0.999f), 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, radius, paint)
    }
}
