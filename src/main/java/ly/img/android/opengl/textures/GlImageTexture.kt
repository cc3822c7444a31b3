package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20

/** A texture holding a bitmap. */
open class GlImageTexture : GlTexture(GLES20.GL_TEXTURE_2D) {

    var width: Int = 1
        private set
    var height: Int = 1
        private set

    override val textureWidth: Int
        get() = width
    override val textureHeight: Int
        get() = height

    private var pendingBitmap: Bitmap? = null

    /** Uploads [bitmap] at once; GL thread only. */
    fun setBitmap(bitmap: Bitmap) {
        synchronized(this) {
            pendingBitmap = null
            width = bitmap.width
            height = bitmap.height
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        attach()
        uploadBitmap(bitmap)
    }

    /** Keeps [bitmap] until the texture is next bound on the GL thread, where it is uploaded. */
    fun setBitmapFromWorker(bitmap: Bitmap) {
        synchronized(this) {
            pendingBitmap = bitmap
            width = bitmap.width
            height = bitmap.height
        }
    }

    override fun bindTexture(slot: Int): Int {
        val unit = super.bindTexture(slot)
        val bitmap = synchronized(this) { pendingBitmap.also { pendingBitmap = null } }
        if (bitmap != null && textureHandle != -1) uploadBitmap(bitmap)
        return unit
    }

    override fun onAttach(handle: Int) {}

    companion object Create {
        /** A texture with nearest-pixel sampling. */
        operator fun invoke(): GlImageTexture = GlImageTexture()

        /** A texture with linear sampling. */
        fun LINEAR(): GlImageTexture = GlImageTexture().apply { setBehave(GLES20.GL_LINEAR) }
    }
}
