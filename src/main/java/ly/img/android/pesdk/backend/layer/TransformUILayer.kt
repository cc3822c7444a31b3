/*
 * The crop UI. It shades the image outside the crop rect and draws the crop frame, a thirds grid
 * and four corner handles, all read from the visible image region of showState. A checkpoint
 * stores the crop rect, the rotation and, for one finger near a corner, that corner. Each move
 * rebuilds the crop rect from the stored start with the whole transform difference. A corner drag
 * resizes it at a fixed aspect, and any other drag scales, moves and turns it. A release fits the
 * image to the stage around the crop rect.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The crop UI: shades what lies outside the crop rect, draws its frame with a rule-of-thirds grid
 * and corner handles. Dragging a corner resizes the crop rect (keeping its aspect), dragging
 * elsewhere moves, zooms and turns the image under it.
 */
class TransformUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    private val transformSettings: TransformSettings by stateHandlerResolve()

    /**
     * Black at about 60 percent alpha.
     */
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * uiDensity
        color = 0xFFFFFFFF.toInt()
    }
    /**
     * Half the frame's width at half alpha.
     */
    private val gridPaint = Paint(framePaint).apply {
        strokeWidth = uiDensity
        alpha = 0x80
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val shadePath = Path()

    /**
     * The crop rect and rotation at the gesture's start; every move is applied to these.
     */
    private val startCropRect = MultiRect.permanent()
    private var startRotation = 0f
    private var draggedCorner = NO_CORNER

    /**
     * Both settings events fit the stage to the current crop rect and redraw.
     */
    fun onFitRectInvalidAfterAspectChange() {
        transformSettings.obtainCropRect().use { showState.fitImageToStage(it, true) }
        postInvalidateUi()
    }

    fun onFitRectInvalidAfterRotation() {
        transformSettings.obtainCropRect().use { showState.fitImageToStage(it, true) }
        postInvalidateUi()
    }

    /** The crop rect on the screen, the order left, top, right, bottom. */
    private fun screenCropCorners(): FloatArray = showState.obtainVisibleImageRegion().use { region ->
        floatArrayOf(region.left, region.top, region.right, region.bottom)
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        // Disabled: no change and no redraw.
        if (!isEnabled) return
        transformSettings.obtainCropRect().use { cropRect ->
            when {
                event.isCheckpoint -> {
                    startCropRect.set(cropRect)
                    startRotation = transformSettings.rotation
                    // Corner resizing is chosen only for a one-finger start near a corner.
                    draggedCorner = if (event.pointerCount == 1) touchedCorner(event.screenEvent.getPosition(0)) else NO_CORNER
                }
                event.isRelease -> {
                    draggedCorner = NO_CORNER
                    // On release the image is fitted to the stage around the final crop rect.
                    showState.fitImageToStage(cropRect, true)
                }
                else -> event.obtainTransformDifference().use { diff ->
                    cropRect.set(startCropRect)
                    if (draggedCorner != NO_CORNER) {
                        resizeFromCorner(cropRect, diff.xDiff, diff.yDiff)
                        transformSettings.setCropRect(cropRect)
                    } else {
                        // Dividing by the pinch scale shrinks the crop rect as the fingers spread,
                        // e.g. width 1000 at scale 2 becomes 500, so the image appears zoomed in.
                        cropRect.scaleCentered(1f / diff.scale)
                        // The center moves against the drag, so the image under the crop follows
                        // the finger.
                        cropRect.setCenter(startCropRect.centerX() - diff.xDiff, startCropRect.centerY() - diff.yDiff)
                        transformSettings.setCropRect(cropRect)
                        transformSettings.rotation = startRotation + diff.angleDiff
                        showState.fitImageToStage(false)
                    }
                }
            }
        }
        postInvalidateUi()
    }

    /** Moves the dragged corner by (dx, dy) image pixels, keeping the aspect and a minimal size. */
    private fun resizeFromCorner(rect: MultiRect, dx: Float, dy: Float) {
        val aspect = startCropRect.width() / startCropRect.height()
        // Corners 0 and 2 lie on the left and corners 0 and 1 lie on the top, so moving those
        // sides outwards means negative dx or dy.
        val growX = if (draggedCorner == 0 || draggedCorner == 2) -dx else dx
        val growY = if (draggedCorner == 0 || draggedCorner == 1) -dy else dy
        val minWidth = MIN_CROP_SIZE * maxOf(aspect, 1f)
        // The width grows by the larger of the two drags. Start 400x200 (aspect 2), corner 3, dx
        // 10, dy 20 gives max(10, 40), so 440x220. The minimum keeps the shorter side at least
        // MIN_CROP_SIZE: 64x32 at aspect 2.
        val width = maxOf(startCropRect.width() + maxOf(growX, growY * aspect), minWidth)
        val height = width / aspect
        // The corner opposite the dragged one stays fixed.
        val left = if (draggedCorner == 0 || draggedCorner == 2) startCropRect.right - width else startCropRect.left
        val top = if (draggedCorner == 0 || draggedCorner == 1) startCropRect.bottom - height else startCropRect.top
        rect.set(left, top, left + width, top + height)
    }

    /** The index (0 top left, 1 top right, 2 bottom left, 3 bottom right) of a touched corner. */
    private fun touchedCorner(screenPoint: FloatArray): Int {
        val c = screenCropCorners()
        val corners = arrayOf(floatArrayOf(c[0], c[1]), floatArrayOf(c[2], c[1]), floatArrayOf(c[0], c[3]), floatArrayOf(c[2], c[3]))
        val touchRadius = TOUCH_RADIUS_DP * uiDensity
        // Corners are tried in index order, so where radii overlap on a tiny crop rect the lower
        // index wins.
        corners.forEachIndexed { index, corner ->
            if (Math.hypot((screenPoint[0] - corner[0]).toDouble(), (screenPoint[1] - corner[1]).toDouble()) <= touchRadius) return index
        }
        return NO_CORNER
    }

    override fun onDrawUI(canvas: Canvas) {
        if (!isEnabled) return
        val (left, top, right, bottom) = screenCropCorners().let { listOf(it[0], it[1], it[2], it[3]) }
        shadePath.reset()
        // With even-odd filling, the part covered by both rects, the crop rect, is left out, so
        // only the outside is shaded.
        shadePath.fillType = Path.FillType.EVEN_ODD
        shadePath.addRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), Path.Direction.CW)
        shadePath.addRect(left, top, right, bottom, Path.Direction.CW)
        canvas.drawPath(shadePath, shadePaint)

        // Lines at one and two thirds, e.g. from 0 to 300 at x 100 and 200.
        for (i in 1..2) {
            val x = left + (right - left) * i / 3f
            val y = top + (bottom - top) * i / 3f
            canvas.drawLine(x, top, x, bottom, gridPaint)
            canvas.drawLine(left, y, right, y, gridPaint)
        }
        canvas.drawRect(left, top, right, bottom, framePaint)
        val handleRadius = HANDLE_RADIUS_DP * uiDensity
        // One filled handle on each of the four corners.
        for (x in floatArrayOf(left, right)) for (y in floatArrayOf(top, bottom)) {
            canvas.drawCircle(x, y, handleRadius, handlePaint)
        }
    }

    override fun isRelativeToCrop(): Boolean = false

    companion object {
        private const val NO_CORNER = -1
        private const val TOUCH_RADIUS_DP = 24f
        private const val HANDLE_RADIUS_DP = 6f
        /** The smallest crop side in image pixels. */
        private const val MIN_CROP_SIZE = 32f
    }
}
