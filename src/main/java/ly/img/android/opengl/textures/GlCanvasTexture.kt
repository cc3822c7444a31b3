package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A texture drawn with an Android [Canvas] on any thread: [lockCanvas] ... [unlock] draws into a
 * bitmap, [updateTexture] moves it into GL memory on the GL thread.
 */
class GlCanvasTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {

    private val lock = ReentrantLock()
    private var bitmap: Bitmap? = null
    private var isDirty = false
    private var hasContent = false

    override var textureWidth: Int = width
        private set
    override var textureHeight: Int = height
        private set

    /** Sets the size of the next drawing; the old drawing is dropped if the size changes. */
    fun setSize(width: Int, height: Int) = lock.withLock {
        if (width != textureWidth || height != textureHeight) {
            textureWidth = width
            textureHeight = height
            bitmap?.recycle()
            bitmap = null
            hasContent = false
        }
    }

    /** A canvas of the texture size, or null if no bitmap could be made; call [unlock] after drawing. */
    fun lockCanvas(): Canvas? {
        lock.lock()
        val target = bitmap ?: try {
            Bitmap.createBitmap(textureWidth.coerceAtLeast(1), textureHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            null
        }
        if (target == null) {
            lock.unlock()
            return null
        }
        bitmap = target
        return Canvas(target)
    }

    fun unlock() {
        isDirty = true
        lock.unlock()
    }

    override fun updateTexture(): Boolean = lock.withLock {
        val source = bitmap
        if (source != null && (isDirty || !hasContent)) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            attach()
            if (textureHandle == -1) return false
            uploadBitmap(source)
            isDirty = false
            hasContent = !glIsOutOfMemory()
        }
        hasContent
    }

    override fun onAttach(handle: Int) {}

    override fun onRelease() {
        super.onRelease()
        hasContent = false
    }

    override fun onRebound() {
        super.onRebound()
        hasContent = false
    }
}
