package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20

/**
 * A [GlRect] for layers that also feeds a_backgroundTexCoord: the position of each corner relative
 * to a background region (0..1 inside it), which the layer programs use to mark what lies outside.
 */
class GlLayerRect : GlRect(false) {

    private val backgroundCoordinates = FloatArray(8)
    private val backgroundBuffer = createBuffer(8)

    /** Sets the background coordinates of [shape], moved by [transformation], relative to [textureRegion]. */
    fun setBackgroundTexture(shape: RectF, transformation: Matrix?, textureRegion: RectF) {
        val points = mapCorners(shape, transformation)
        for (i in 0 until 4) {
            backgroundCoordinates[i * 2] = (points[i * 2] - textureRegion.left) / textureRegion.width()
            backgroundCoordinates[i * 2 + 1] = (points[i * 2 + 1] - textureRegion.top) / textureRegion.height()
        }
    }

    override fun enable(program: GlProgram) {
        super.enable(program)
        backgroundBuffer.clear()
        backgroundBuffer.put(backgroundCoordinates).position(0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_BACKGROUND_COORDINATE, 2, GLES20.GL_FLOAT, false, 0, backgroundBuffer)
        GLES20.glEnableVertexAttribArray(GlProgram.ATTRIBUTE_BACKGROUND_COORDINATE)
    }

    override fun disable() {
        GLES20.glDisableVertexAttribArray(GlProgram.ATTRIBUTE_BACKGROUND_COORDINATE)
        super.disable()
    }
}
