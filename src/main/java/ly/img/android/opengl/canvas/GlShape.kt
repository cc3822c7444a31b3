package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A triangle strip of vertices with interleaved data: x, y (clip space) and u, v (texture) per
 * vertex. Static shapes upload once (GL_STATIC_DRAW), others on every change.
 */
open class GlShape @JvmOverloads constructor(verticesData: FloatArray, private val isStatic: Boolean = true) : GlObject() {

    protected val vertices: FloatArray = verticesData.copyOf()
    private val vertexBuffer: FloatBuffer = createBuffer(vertices.size)
    private val bufferHandles = intArrayOf(-1)
    private var isDirty = true

    val vertexCount: Int
        get() = vertices.size / VALUES_PER_VERTEX

    init {
        deleteWhenCollected(bufferHandles) { if (it[0] > 0) GLES20.glDeleteBuffers(1, it, 0) }
    }

    /** Replaces the interleaved x, y, u, v data. */
    fun updateVerticesData(verticesData: FloatArray) {
        System.arraycopy(verticesData, 0, vertices, 0, vertices.size)
        isDirty = true
    }

    /** Replaces the positions (x, y per vertex) and texture coordinates (u, v per vertex). */
    fun updateVerticesData(shapeCoordinates: FloatArray, textureCoordinates: FloatArray) {
        for (i in 0 until vertexCount) {
            vertices[i * 4] = shapeCoordinates[i * 2]
            vertices[i * 4 + 1] = shapeCoordinates[i * 2 + 1]
            vertices[i * 4 + 2] = textureCoordinates[i * 2]
            vertices[i * 4 + 3] = textureCoordinates[i * 2 + 1]
        }
        isDirty = true
    }

    /** Puts [program] in use and feeds a_position and a_texCoord from this shape. */
    open fun enable(program: GlProgram) {
        program.use()
        if (isDirty) {
            vertexBuffer.clear()
            vertexBuffer.put(vertices).position(0)
        }
        if (bufferHandles[0] == -1) {
            val created = IntArray(1)
            GLES20.glGenBuffers(1, created, 0)
            bufferHandles[0] = if (created[0] > 0) created[0] else 0
            isDirty = true
        }
        val stride = VALUES_PER_VERTEX * 4
        if (bufferHandles[0] > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles[0])
            if (isDirty) {
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.size * 4, vertexBuffer,
                    if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW)
            }
            GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_POSITION, 2, GLES20.GL_FLOAT, false, stride, 0)
            GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_TEXTURE_COORDINATE, 2, GLES20.GL_FLOAT, false, stride, 8)
        } else {
            // Without a buffer object the data is read from client memory.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_POSITION, 2, GLES20.GL_FLOAT, false, stride, vertexBuffer.position(0))
            GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_TEXTURE_COORDINATE, 2, GLES20.GL_FLOAT, false, stride, vertexBuffer.position(2))
        }
        isDirty = false
        GLES20.glEnableVertexAttribArray(GlProgram.ATTRIBUTE_POSITION)
        GLES20.glEnableVertexAttribArray(GlProgram.ATTRIBUTE_TEXTURE_COORDINATE)
    }

    open fun draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount)
    }

    open fun disable() {
        GLES20.glDisableVertexAttribArray(GlProgram.ATTRIBUTE_POSITION)
        GLES20.glDisableVertexAttribArray(GlProgram.ATTRIBUTE_TEXTURE_COORDINATE)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    override fun onRelease() {
        if (bufferHandles[0] > 0) GLES20.glDeleteBuffers(1, bufferHandles, 0)
        bufferHandles[0] = -1
        isDirty = true
    }

    override fun onRebound() {
        bufferHandles[0] = -1
        isDirty = true
    }

    companion object {
        const val VALUES_PER_VERTEX = 4

        /**
         * The whole viewport as a strip top-left, bottom-left, top-right, bottom-right; v is 1 at
         * the top, where rendered textures keep the top row of their image.
         */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(
            -1f, 1f, 0f, 1f,
            -1f, -1f, 0f, 0f,
            1f, 1f, 1f, 1f,
            1f, -1f, 1f, 0f
        )

        /** The positions of [FILL_VIEWPORT_VERTICES_DATA] alone. */
        @JvmField
        val FILL_STAGE_VERTICES_CORDS = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

        @JvmStatic
        fun createBuffer(floatCount: Int): FloatBuffer =
            ByteBuffer.allocateDirect(floatCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }
}
