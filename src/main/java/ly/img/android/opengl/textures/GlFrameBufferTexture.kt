package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20
import java.util.ArrayDeque
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * A texture that can be drawn into: between [startRecord] and [stopRecord] all drawing goes into
 * it. Recordings nest; each stop returns to the target that was bound before.
 */
open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture(GLES20.GL_TEXTURE_2D) {

    var width: Int = width.coerceAtLeast(1)
        private set
    var height: Int = height.coerceAtLeast(1)
        private set

    override val textureWidth: Int
        get() = width
    override val textureHeight: Int
        get() = height

    /** False until a size was given; [copyFrom] then takes the size of its source. */
    private var isSized = width > 1 || height > 1
    private var storageValid = false
    private val frameBufferHandles = intArrayOf(-1)

    init {
        deleteWhenCollected(frameBufferHandles) { if (it[0] > 0) GLES20.glDeleteFramebuffers(1, it, 0) }
    }

    fun changeSize(width: Int, height: Int) {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        if (w != this.width || h != this.height) {
            this.width = w
            this.height = h
            storageValid = false
        }
        isSized = true
    }

    fun changeSize(texture: GlTexture) = changeSize(texture.textureWidth, texture.textureHeight)

    override fun onAttach(handle: Int) {
        storageValid = false
    }

    private fun allocateStorage() {
        GLES20.glTexImage2D(textureTarget, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        storageValid = true
    }

    override fun bindTexture(slot: Int): Int {
        val unit = super.bindTexture(slot)
        if (!storageValid) allocateStorage()
        return unit
    }

    /** Sends all drawing into this texture, cleared to [clearColor] first if [clear]. */
    @JvmOverloads
    fun startRecord(clear: Boolean = false, clearColor: Int = Color.TRANSPARENT) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        attach()
        if (!storageValid) allocateStorage()
        GLES20.glBindTexture(textureTarget, 0)

        val previous = RecordState()
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous.frameBuffer, 0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previous.viewport, 0)
        recordStack.push(previous)

        if (frameBufferHandles[0] == -1) {
            val created = IntArray(1)
            GLES20.glGenFramebuffers(1, created, 0)
            frameBufferHandles[0] = created[0]
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandles[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, textureTarget, textureHandle, 0)
        GLES20.glViewport(0, 0, width, height)
        if (clear) {
            val alpha = Color.alpha(clearColor) / 255f
            GLES20.glClearColor(Color.red(clearColor) / 255f * alpha, Color.green(clearColor) / 255f * alpha, Color.blue(clearColor) / 255f * alpha, alpha)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    /** Returns drawing to the target that was bound at [startRecord]. */
    fun stopRecord() {
        val previous = recordStack.poll() ?: RecordState()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous.frameBuffer[0])
        val viewport = previous.viewport
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
    }

    /** Draws all of [texture] into this one; an unsized buffer takes the size of [texture]. */
    fun copyFrom(texture: GlTexture) {
        if (!isSized) changeSize(texture)
        startRecord(true)
        drawInto(texture, FILL, FILL)
        stopRecord()
    }

    /**
     * Draws the part [region] (in pixels of [texture], y down) scaled to fill this texture; what
     * lies outside [texture] stays [clearColor].
     */
    fun copyChunkOf(texture: GlTexture, region: RectF, clearColor: Int = Color.TRANSPARENT) {
        val textureWidth = texture.textureWidth.toFloat()
        val textureHeight = texture.textureHeight.toFloat()
        val visible = RectF(region)
        startRecord(true, clearColor)
        if (visible.intersect(0f, 0f, textureWidth, textureHeight)) {
            val texturePart = RectF(visible.left, textureHeight - visible.top, visible.right, textureHeight - visible.bottom)
            copyRect.setShape(visible, null, region)
            copyRect.setTexture(texturePart, texture.textureWidth, texture.textureHeight)
            drawWithCopyRect(texture)
        }
        stopRecord()
    }

    private fun drawInto(texture: GlTexture, shape: RectF, viewport: RectF) {
        copyRect.setShape(shape, null, viewport)
        copyRect.setTexture(FLIPPED_FILL, 1, 1)
        drawWithCopyRect(texture)
    }

    private fun drawWithCopyRect(texture: GlTexture) {
        copyProgram.setProgramConfig(texture.isExternalTexture())
        copyRect.enable(copyProgram)
        copyProgram.setUniformImage(texture)
        copyRect.draw()
        copyRect.disable()
    }

    /** Reads [width] x [height] pixels from ([x], [y]), counted from the bottom left, into [raw]. */
    fun copyToRaw(raw: GlRawTextureData, x: Int, y: Int, width: Int, height: Int) {
        startRecord()
        raw.buffer.position(0)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, raw.buffer)
        raw.buffer.position(0)
        stopRecord()
    }

    /** The content as a bitmap, top row first; null if it does not fit in memory. */
    fun getBitmap(): Bitmap? = try {
        val raw = GlRawTextureData(width, height)
        copyToRaw(raw, 0, 0, width, height)
        val glRows = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        glRows.copyPixelsFromBuffer(raw.buffer)
        Bitmap.createBitmap(glRows, 0, 0, width, height, Matrix().apply { preScale(1f, -1f) }, false).also {
            if (it !== glRows) glRows.recycle()
        }
    } catch (e: OutOfMemoryError) {
        null
    }

    override fun onRelease() {
        super.onRelease()
        if (frameBufferHandles[0] > 0) GLES20.glDeleteFramebuffers(1, frameBufferHandles, 0)
        frameBufferHandles[0] = -1
        storageValid = false
    }

    override fun onRebound() {
        super.onRebound()
        frameBufferHandles[0] = -1
        storageValid = false
    }

    private class RecordState {
        val frameBuffer = IntArray(1)
        val viewport = IntArray(4)
    }

    companion object {
        private val recordStack = ArrayDeque<RecordState>()
        private val FILL = RectF(0f, 0f, 1f, 1f)
        private val FLIPPED_FILL = RectF(0f, 1f, 1f, 0f)

        /** Shared by all buffers; used on the GL thread only. */
        internal val copyRect by lazy { GlRect(false) }
        internal val copyProgram by lazy { GlProgramShapeDraw() }
    }
}
