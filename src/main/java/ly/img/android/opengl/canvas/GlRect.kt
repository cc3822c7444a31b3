package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20

/**
 * A rectangle drawn into a viewport: rects are given in the viewport's pixel space (y down),
 * optionally moved by a transformation, and mapped to clip space.
 */
open class GlRect @JvmOverloads constructor(isStatic: Boolean = true) : GlShape(FILL_VIEWPORT_VERTICES_DATA, isStatic) {

    private val corners = FloatArray(8)
    private val viewportRect = RectF()

    /** The corners of [rect] in strip order top-left, bottom-left, top-right, bottom-right. */
    protected fun mapCorners(rect: RectF, transformation: Matrix?): FloatArray {
        corners[0] = rect.left; corners[1] = rect.top
        corners[2] = rect.left; corners[3] = rect.bottom
        corners[4] = rect.right; corners[5] = rect.top
        corners[6] = rect.right; corners[7] = rect.bottom
        transformation?.mapPoints(corners)
        return corners
    }

    /**
     * Places [shape], moved by [transformation], in [viewport]; [flipVertical] mirrors it for a
     * target whose rows run top down.
     */
    @JvmOverloads
    fun setShape(shape: RectF, transformation: Matrix? = null, viewport: RectF, flipVertical: Boolean = false) {
        val points = mapCorners(shape, transformation)
        val width = viewport.width().takeIf { it != 0f } ?: 1f
        val height = viewport.height().takeIf { it != 0f } ?: 1f
        for (i in 0 until 4) {
            val x = (points[i * 2] - viewport.left) / width * 2f - 1f
            val y = 1f - (points[i * 2 + 1] - viewport.top) / height * 2f
            vertices[i * 4] = x
            vertices[i * 4 + 1] = if (flipVertical) -y else y
        }
        updateVerticesData(vertices)
    }

    /** Places [shape] in a viewport of [viewportWidth] by [viewportHeight] pixels at the origin. */
    fun setShape(shape: RectF, viewportWidth: Int, viewportHeight: Int) {
        viewportRect.set(0f, 0f, viewportWidth.toFloat(), viewportHeight.toFloat())
        setShape(shape, null, viewportRect)
    }

    /** Places [shape], moved by [transformation], in the GL viewport that is set now. */
    fun setShapeInViewport(shape: RectF, transformation: Matrix?) {
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        viewportRect.set(0f, 0f, viewport[2].toFloat(), viewport[3].toFloat())
        setShape(shape, transformation, viewportRect)
    }

    /**
     * Samples the part [texturePart] of a texture of [textureWidth] by [textureHeight] pixels;
     * y counts from the first texture row (t = 0), so a top-down bitmap part is given flipped.
     */
    fun setTexture(texturePart: RectF, textureWidth: Int, textureHeight: Int) {
        val w = textureWidth.toFloat()
        val h = textureHeight.toFloat()
        val u = floatArrayOf(texturePart.left / w, texturePart.left / w, texturePart.right / w, texturePart.right / w)
        val v = floatArrayOf(texturePart.top / h, texturePart.bottom / h, texturePart.top / h, texturePart.bottom / h)
        for (i in 0 until 4) {
            vertices[i * 4 + 2] = u[i]
            vertices[i * 4 + 3] = v[i]
        }
        updateVerticesData(vertices)
    }
}
