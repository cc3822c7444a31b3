/*
 * Turns touch strokes into paint chunks of the painting and draws every chunk as GL points. A
 * one-finger checkpoint starts a chunk and adds it to the painting, and moves add points relative
 * to the image rect (0..1). A release or a second finger ends the stroke. Drawing maps the image
 * rect into the requested space and keeps one BrushDrawer per brush for that area. It turns each
 * chunk's points into dab positions in the requested region's clip space and draws them with the
 * brush color while the chunk list is locked.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.hypot
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.pesdk.backend.brush.drawer.BrushDrawer
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBrushDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Draws the painting of the [BrushSettings]: every chunk is a stroke of brush dabs, one every
 * step of its brush along the touched points. While brushing is edited, touches add strokes.
 */
class PaintGlLayer(stateHandler: StateHandler, private val settings: BrushSettings) : GlLayer(stateHandler) {

    /**
     * Its size turns touch positions into relative points.
     */
    private val imageRect = Rect()
    private var currentChunk: PaintChunk? = null
    private val imageArea = RectF()
    /**
     * The area the cached drawers were made for; compared with each draw's area.
     */
    private var drawerArea = RectF()
    private val drawers = HashMap<Brush, BrushDrawer>()
    /**
     * Reused for every chunk and replaced by a bigger one when too small, so it only grows.
     */
    private var dabBuffer: FloatBuffer = GlShape.createBuffer(DAB_BUFFER_START)

    override fun glSetup(): Boolean {
        // A new GL setup needs new drawers, so the old ones are dropped.
        drawers.clear()
        return true
    }

    override fun isRelativeToCrop(): Boolean = false

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        render()
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        if (!isEnabled) return
        val width = imageRect.width().coerceAtLeast(1).toFloat()
        val height = imageRect.height().coerceAtLeast(1).toFloat()
        val position = event.getPosition(0)
        when {
            // Only a one-finger start begins a chunk; its first point is added at once.
            event.isCheckpoint && event.pointerCount == 1 -> {
                val chunk = PaintChunk(settings.brush)
                settings.painting.addPaintChunk(chunk)
                currentChunk = chunk
                chunk.addPoint(position[0] / width, position[1] / height)
            }
            // A second finger ends the stroke, and later moves with no current chunk add nothing.
            event.isRelease || event.pointerCount > 1 -> onTouchEnd()
            else -> currentChunk?.addPoint(position[0] / width, position[1] / height)
        }
        render()
    }

    /** Ends the stroke being drawn. */
    fun onTouchEnd() {
        currentChunk = null
        render()
    }

    override fun onDrawLayer(requested: Requested) {
        val region = requested.region
        // The image rect's place in the requested space, which sets the pixel scale of brushes and
        // steps.
        imageArea.set(0f, 0f, imageRect.width().toFloat(), imageRect.height().toFloat())
        requested.transformation.mapRect(imageArea)
        if (imageArea != drawerArea) {
            // Brush sizes are absolute in the drawn space, so a new scale needs new drawers; the GL
            // resources of the old ones are freed once they are collected.
            drawers.clear()
            // Copied so that later changes to imageArea do not change it.
            drawerArea = RectF(imageArea)
        }
        val chunks = settings.painting.paintChunks
        // Unlocked in finally, so an exception while drawing does not leave the list locked.
        chunks.lock()
        try {
            for (i in 0 until chunks.size) drawChunk(chunks[i], region)
        } finally {
            chunks.unlock()
        }
    }

    private fun drawChunk(chunk: PaintChunk, region: RectF) {
        val brush = chunk.brush
        val drawer = drawers.getOrPut(brush) { BrushDrawer(brush, RelativeContext(drawerArea)) }
        drawer.setupForGlIfNeeded()
        // Dabs are computed before any GL state is set, and a chunk with no points is skipped.
        val dabCount = fillDabs(chunk.points, brush.stepSize, region)
        if (dabCount == 0) return
        val program = drawer.getBrushGlProgram() as GlProgramBrushDraw
        val color = brush.color
        // Channels go from 0..255 to 0..1, e.g. 0x80FF0000 gives (1, 0, 0, about 0.502).
        program.setUniformColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)
        // With no array buffer bound, the pointer below reads the client-side dab buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // Two packed floats per dab, read from the buffer's start.
        GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_POSITION, 2, GLES20.GL_FLOAT, false, 0, dabBuffer.position(0))
        GLES20.glEnableVertexAttribArray(GlProgram.ATTRIBUTE_POSITION)
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, dabCount)
        GLES20.glDisableVertexAttribArray(GlProgram.ATTRIBUTE_POSITION)
    }

    /**
     * Puts the clip space positions of the dabs along [points] (relative x, y pairs) into the dab
     * buffer, one dab every [stepSize] (relative to the smaller image side); returns their count.
     */
    private fun fillDabs(points: FloatArray, stepSize: Double, region: RectF): Int {
        val pointCount = points.size / 2
        // A chunk without points has no dabs.
        if (pointCount < 1) return 0
        val dabs = ArrayList<Float>()
        fun addDab(x: Float, y: Float) {
            // Relative point, then pixel in the drawer area, then clip space of the region with y
            // flipped. With a region from 0 to 1000 on both axes, pixel (250, 250) gives (-0.5,
            // 0.5).
            val px = drawerArea.left + x * drawerArea.width()
            val py = drawerArea.top + y * drawerArea.height()
            dabs.add((px - region.left) / region.width() * 2f - 1f)
            dabs.add(1f - (py - region.top) / region.height() * 2f)
        }
        // The first point always gets a dab. Each segment then adds dabs only after its start, so
        // joints are not doubled.
        addDab(points[0], points[1])
        // The floor keeps a zero or tiny step size from making huge dab counts.
        val step = stepSize.toFloat().coerceAtLeast(MIN_STEP)
        for (i in 1 until pointCount) {
            val fromX = points[i * 2 - 2]
            val fromY = points[i * 2 - 1]
            val toX = points[i * 2]
            val toY = points[i * 2 + 1]
            // Steps are relative to the smaller side of the image, like brush sizes.
            val baseSize = minOf(drawerArea.width(), drawerArea.height()).coerceAtLeast(1f)
            // Length relative to the smaller side: from (0, 0) to (0.1, 0) on a 1000x500 area
            // gives 100 / 500 = 0.2.
            val distance = hypot((toX - fromX) * drawerArea.width(), (toY - fromY) * drawerArea.height()) / baseSize
            // With a step of 0.05 that segment gets 4 dabs, at t = 0.25, 0.5, 0.75 and 1. A
            // zero-length segment gets none.
            val steps = ceil(distance / step).toInt()
            for (s in 1..steps) {
                val t = s.toFloat() / steps
                addDab(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t)
            }
        }
        // The new buffer is made from twice the current value count, leaving room for longer
        // chunks.
        if (dabBuffer.capacity() < dabs.size) dabBuffer = GlShape.createBuffer(dabs.size * 2)
        dabBuffer.clear()
        dabBuffer.put(dabs.toFloatArray())
        // Two values per dab.
        return dabs.size / 2
    }

    companion object {
        private const val DAB_BUFFER_START = 1024
        private const val MIN_STEP = 0.0005f
    }
}
