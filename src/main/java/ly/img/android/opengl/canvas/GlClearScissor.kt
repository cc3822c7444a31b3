package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.roundToInt

/** Limits drawing to a rect of the drawn region, mapped onto the GL viewport set at [enable]. */
class GlClearScissor {

    /** The allowed rect as fractions of the region, y down. */
    private val relativeRect = RectF(0f, 0f, 1f, 1f)
    private val viewport = IntArray(4)

    /** Allows only [rect], given in the same space as the drawn [region]. */
    fun set(rect: RectF, region: RectF): GlClearScissor {
        relativeRect.set(
            (rect.left - region.left) / region.width(),
            (rect.top - region.top) / region.height(),
            (rect.right - region.left) / region.width(),
            (rect.bottom - region.top) / region.height()
        )
        return this
    }

    fun enable() {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        val left = (viewport[0] + relativeRect.left * viewport[2]).roundToInt()
        val right = (viewport[0] + relativeRect.right * viewport[2]).roundToInt()
        // GL counts scissor rows from the bottom of the viewport.
        val bottom = (viewport[1] + (1f - relativeRect.bottom) * viewport[3]).roundToInt()
        val top = (viewport[1] + (1f - relativeRect.top) * viewport[3]).roundToInt()
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(left, bottom, (right - left).coerceAtLeast(0), (top - bottom).coerceAtLeast(0))
    }

    fun disable() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }
}
