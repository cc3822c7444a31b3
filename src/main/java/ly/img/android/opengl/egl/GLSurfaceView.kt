package ly.img.android.opengl.egl

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView

/**
 * A view that renders with GL on the shared [GLThread]: its surface becomes a window surface of
 * the thread's context, and every [requestRender] draws one frame with [onDrawFrame] (repeated
 * requests before that frame is drawn collapse into it).
 */
abstract class GLSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImgLyUITextureView(context, attrs), TextureView.SurfaceTextureListener {

    private val glThread: GLThread
        get() = GLThread.obtain()

    private var eglSurface: EGLSurface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private val renderPending = AtomicBoolean(false)

    @Volatile
    var isPaused: Boolean = false
        private set

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    /** The surface has a new size; GL thread. */
    protected abstract fun onSurfaceChanged(width: Int, height: Int)

    /** Draws a frame into the surface, whose viewport is set; GL thread. */
    protected abstract fun onDrawFrame()

    fun queueEvent(runnable: Runnable) = glThread.queueEvent(runnable)

    fun requestRender() {
        if (renderPending.compareAndSet(false, true)) glThread.queueEvent(drawFrameTask)
    }

    private val drawFrameTask = Runnable {
        renderPending.set(false)
        val surface = eglSurface ?: return@Runnable
        if (isPaused || isShutdown) return@Runnable
        val thread = glThread
        if (!thread.makeCurrent(surface)) return@Runnable
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
        try {
            onDrawFrame()
            thread.swapBuffers(surface)
        } finally {
            thread.makeCurrent(null)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        glThread.queueEvent {
            eglSurface = glThread.createWindowSurface(surface)
            surfaceWidth = width
            surfaceHeight = height
            onSurfaceChanged(width, height)
        }
        requestRender()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        glThread.queueEvent {
            surfaceWidth = width
            surfaceHeight = height
            onSurfaceChanged(width, height)
        }
        requestRender()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Waits so the window surface is gone before the SurfaceTexture is released.
        glThread.syncWithGlContext {
            eglSurface?.let { glThread.destroyWindowSurface(it) }
            eglSurface = null
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    /** Stops drawing frames until [onResume]. */
    open fun onPause() {
        isPaused = true
    }

    open fun onResume() {
        isPaused = false
        requestRender()
    }
}
