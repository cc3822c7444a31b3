/*
 * Shows the focus handles and edits the FocusSettings by touch. A checkpoint event stores the
 * current focus values, and each later move sets the settings from those stored values plus the
 * whole transform difference, so the changes do not add up from move to move. Positions are stored
 * relative to the image rect (0..1), and radii relative to its shortest side. Drawing maps both
 * through imageToScreenTransformation.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The focus (tilt shift) handles: a circle for the radial mode, two lines for the linear and
 * mirrored modes. One finger moves the focus, two fingers scale its radius and turn it.
 */
class FocusUILayer(stateHandler: StateHandler, private val settings: FocusSettings) : UILayer(stateHandler) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * uiDensity
        color = 0xFFFFFFFF.toInt()
    }
    /**
     * The same white stroke at half alpha marks the outer radius, where the gradient ends.
     */
    private val gradientPaint = Paint(linePaint).apply { alpha = 0x80 }

    /**
     * The focus values at the last checkpoint; every move of the gesture is applied to these.
     */
    private var startX = 0f
    private var startY = 0f
    private var startAngle = 0f
    private var startInnerRadius = 0f
    private var startOuterRadius = 0f

    /** Shortest image side: the unit of the relative focus radii. */
    private val imageUnit: Float
        get() = min(imageRect.width(), imageRect.height()).coerceAtLeast(1).toFloat()

    /**
     * Each of the three settings events only asks for a redraw.
     */
    fun onFocusAdjust() {
        postInvalidateUi()
    }

    fun onFocusIntensityChanged() {
        postInvalidateUi()
    }

    fun onFocusModeChanged() {
        postInvalidateUi()
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        // When disabled or without focus, events are ignored and no redraw is asked for.
        if (!isEnabled || settings.focusMode == FocusSettings.MODE.NO_FOCUS) return
        when {
            event.isCheckpoint -> {
                startX = settings.focusX
                startY = settings.focusY
                startAngle = settings.focusAngle
                startInnerRadius = settings.focusInnerRadius
                startOuterRadius = settings.focusOuterRadius
            }
            !event.isRelease -> event.obtainTransformDifference().use { diff ->
                val width = imageRect.width().coerceAtLeast(1).toFloat()
                val height = imageRect.height().coerceAtLeast(1).toFloat()
                // The x and y differences are divided by the image rect's size, e.g. xDiff 100 on
                // a 1000 wide rect moves focusX from 0.5 to 0.6, and the result is clamped to
                // 0..1. The angle adds the turn and both radii are multiplied by the pinch scale.
                settings.setFocusPosition(
                    (startX + diff.xDiff / width).coerceIn(0f, 1f),
                    (startY + diff.yDiff / height).coerceIn(0f, 1f),
                    startAngle + diff.angleDiff,
                    startInnerRadius * diff.scale,
                    startOuterRadius * diff.scale
                )
            }
        }
        // A redraw is asked for after checkpoints and releases too.
        postInvalidateUi()
    }

    override fun onDrawUI(canvas: Canvas) {
        if (!isEnabled) return
        val mode = settings.focusMode
        if (mode == FocusSettings.MODE.NO_FOCUS) return
        val center = floatArrayOf(settings.focusX * imageRect.width(), settings.focusY * imageRect.height())
        imageToScreenTransformation.mapPoints(center)
        // The screen length of one image unit: a relative radius 0.2 with a unit of 1000 that maps
        // to 500 screen pixels gives 100 pixels.
        val scale = imageToScreenTransformation.mapRadius(imageUnit)
        val inner = settings.focusInnerRadius * scale
        val outer = settings.focusOuterRadius * scale
        when (mode) {
            FocusSettings.MODE.RADIAL, FocusSettings.MODE.GAUSSIAN -> {
                canvas.drawCircle(center[0], center[1], inner, linePaint)
                canvas.drawCircle(center[0], center[1], outer, gradientPaint)
            }
            else -> {
                val angle = Math.toRadians(settings.focusAngle.toDouble())
                // The lines run along the focus angle, offset across it by the radii.
                val alongX = cos(angle).toFloat()
                val alongY = sin(angle).toFloat()
                // Canvas width plus height is longer than its diagonal, so from a center on the
                // canvas each line reaches past both ends of the canvas.
                val length = (canvas.width + canvas.height).toFloat()
                for (offset in floatArrayOf(inner, -inner)) {
                    drawLine(canvas, center, alongX, alongY, offset, length, linePaint)
                    // The half-alpha outer lines are drawn on both sides only in MIRRORED mode,
                    // otherwise only on the positive side. Scaling by outer / inner puts them at
                    // plus or minus outer. The divisor is held at 1, so an inner radius under 1
                    // pixel puts them at offset times outer.
                    if (mode == FocusSettings.MODE.MIRRORED || offset > 0) {
                        drawLine(canvas, center, alongX, alongY, offset * outer / inner.coerceAtLeast(1f), length, gradientPaint)
                    }
                }
            }
        }
    }

    private fun drawLine(canvas: Canvas, center: FloatArray, alongX: Float, alongY: Float, offset: Float, length: Float, paint: Paint) {
        // (-alongY, alongX) is at right angles to the line, so the offset moves the point across
        // it: at angle 0 it moves only in y.
        val x = center[0] - alongY * offset
        val y = center[1] + alongX * offset
        canvas.drawLine(x - alongX * length, y - alongY * length, x + alongX * length, y + alongY * length, paint)
    }
}
