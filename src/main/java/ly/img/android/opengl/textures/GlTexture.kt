package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlProgram

/**
 * A GL texture of [textureTarget]. The texture name is created on first use ([attach]) and
 * freed with the GL context.
 */
abstract class GlTexture @JvmOverloads constructor(val textureTarget: Int = GLES20.GL_TEXTURE_2D) : GlObject() {

    private val handles = intArrayOf(-1)

    /** The GL texture name, -1 while none exists. */
    val textureHandle: Int
        get() = handles[0]

    abstract val textureWidth: Int
    abstract val textureHeight: Int

    private var minFilter = GLES20.GL_NEAREST
    private var wrap = GLES20.GL_CLAMP_TO_EDGE
    private var behaveChanged = true

    init {
        deleteWhenCollected(handles) { if (it[0] > 0) GLES20.glDeleteTextures(1, it, 0) }
    }

    open fun isExternalTexture(): Boolean = false

    /** Sets the filter (minification; magnification is its non-mipmap form) and the wrap mode. */
    @JvmOverloads
    fun setBehave(filter: Int, wrapMode: Int = GLES20.GL_CLAMP_TO_EDGE) {
        minFilter = filter
        wrap = wrapMode
        behaveChanged = true
    }

    private val usesMipmap: Boolean
        get() = minFilter != GLES20.GL_NEAREST && minFilter != GLES20.GL_LINEAR

    private fun applyBehave() {
        val magFilter = if (minFilter == GLES20.GL_NEAREST || minFilter == GLES20.GL_NEAREST_MIPMAP_NEAREST || minFilter == GLES20.GL_NEAREST_MIPMAP_LINEAR) GLES20.GL_NEAREST else GLES20.GL_LINEAR
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, minFilter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, wrap)
        behaveChanged = false
    }

    /** Creates the texture name if needed and leaves the texture bound to the active unit. */
    protected fun attach() {
        if (handles[0] == -1) {
            val created = IntArray(1)
            GLES20.glGenTextures(1, created, 0)
            if (created[0] == 0) return
            handles[0] = created[0]
            GLES20.glBindTexture(textureTarget, created[0])
            applyBehave()
            onAttach(created[0])
        } else {
            GLES20.glBindTexture(textureTarget, handles[0])
        }
    }

    /** Called with the texture bound, right after its name was created: allocate or upload here. */
    protected abstract fun onAttach(handle: Int)

    /** Call after new content was written into the bound texture. */
    protected fun textureChanged() {
        if (usesMipmap) GLES20.glGenerateMipmap(textureTarget)
    }

    /**
     * Uploads [bitmap] into the bound texture upside down: its top row lands at t = 1, the
     * orientation of everything rendered into frame buffers.
     */
    protected fun uploadBitmap(bitmap: Bitmap) {
        val flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { preScale(1f, -1f) }, false)
        GLUtils.texImage2D(textureTarget, 0, flipped, 0)
        if (flipped !== bitmap) flipped.recycle()
        textureChanged()
    }

    /** Binds the texture to the texture unit [slot] (GL_TEXTUREn) and returns the unit index. */
    open fun bindTexture(slot: Int): Int {
        GLES20.glActiveTexture(slot)
        attach()
        if (behaveChanged && handles[0] != -1) applyBehave()
        return slot - GLES20.GL_TEXTURE0
    }

    /** Binds the texture to [slot] and points the sampler [uniform] of the program in use at it. */
    open fun bindTexture(uniform: Int, slot: Int) {
        val location = GlProgram.currentProgram?.matchInputType(uniform, isExternalTexture()) ?: uniform
        GLES20.glUniform1i(location, bindTexture(slot))
    }

    override fun onRelease() {
        if (handles[0] > 0) GLES20.glDeleteTextures(1, handles, 0)
        handles[0] = -1
        behaveChanged = true
    }

    override fun onRebound() {
        handles[0] = -1
        behaveChanged = true
    }

    companion object {
        /** GL_MAX_TEXTURE_SIZE of the render context; 4096 until the GL thread measured it. */
        @JvmStatic
        var maxTextureSize: Int = 4096
            internal set
    }
}
