package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture

/**
 * The render thread with the one EGL context that every GL object of the editor lives in.
 * Offscreen work runs on a small pbuffer surface, the preview makes its window surface current.
 */
class GLThread private constructor() : Thread("GlRenderThread") {

    private val queue = LinkedBlockingQueue<Runnable>()

    @Volatile
    private var running = true

    // Nullable: where EGL is a stand-in (Robolectric) its constants and handles are null.
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var config: EGLConfig? = null
    private var offscreenSurface: EGLSurface? = EGL14.EGL_NO_SURFACE

    val isCurrentThread: Boolean
        get() = currentThread() === this

    override fun run() {
        setupEgl()
        GlObject.onContextCreated()
        try {
            while (running) {
                val task = queue.take()
                try {
                    task.run()
                } catch (e: Exception) {
                    Log.e(TAG, "GL task failed", e)
                }
            }
        } catch (e: InterruptedException) {
            // Ends the thread like quit.
        } finally {
            GlObject.onContextDestroyed()
            teardownEgl()
        }
    }

    private fun setupEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        EGL14.eglChooseConfig(display, intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        ), 0, configs, 0, 1, count, 0)
        config = configs[0]
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        offscreenSurface = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        makeCurrent(null)
        val maxSize = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0)
        if (maxSize[0] > 0) GlTexture.maxTextureSize = maxSize[0]
    }

    private fun teardownEgl() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, offscreenSurface)
        EGL14.eglDestroyContext(display, context)
        offscreenSurface = EGL14.EGL_NO_SURFACE
        context = EGL14.EGL_NO_CONTEXT
    }

    /** Creates a window surface for a Surface or SurfaceTexture; GL thread only. */
    fun createWindowSurface(nativeWindow: Any): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, nativeWindow, intArrayOf(EGL14.EGL_NONE), 0)

    /** Makes [surface] current, or the offscreen surface for null; GL thread only. */
    fun makeCurrent(surface: EGLSurface?): Boolean {
        val target = surface ?: offscreenSurface
        return EGL14.eglMakeCurrent(display, target, target, context)
    }

    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(display, surface)

    fun destroyWindowSurface(surface: EGLSurface) {
        makeCurrent(null)
        EGL14.eglDestroySurface(display, surface)
    }

    fun queueEvent(runnable: Runnable) {
        queue.add(runnable)
    }

    /** Runs [block] with the GL context and waits for it; null if it failed or the thread ended. */
    fun <T> syncWithGlContext(block: () -> T): T? {
        if (isCurrentThread) return block()
        if (!running || !isAlive) return null
        val task = FutureTask { block() }
        queue.add(task)
        return try {
            task.get()
        } catch (e: ExecutionException) {
            Log.e(TAG, "GL task failed", e.cause)
            null
        }
    }

    /** Frees what GL memory can be freed: the resources of objects that were collected. */
    fun freeMemory() {
        System.gc()
        System.runFinalization()
        if (isCurrentThread) GlObject.deleteCollectedHandles() else queueEvent { GlObject.deleteCollectedHandles() }
    }

    /** Ends the thread after the queued tasks; the context and its objects are released. */
    fun quitSafely() {
        queue.add(Runnable { running = false })
    }

    companion object {
        private const val TAG = "GLThread"
        private val lock = Any()
        private var instance: GLThread? = null
        private var users = 0

        /** The running render thread, started if there is none. */
        @JvmStatic
        fun obtain(): GLThread = synchronized(lock) {
            instance?.takeIf { it.running } ?: GLThread().also {
                instance = it
                it.start()
            }
        }

        @JvmStatic
        fun getIfExists(): GLThread? = synchronized(lock) { instance?.takeIf { it.running } }

        /** Counts a user; the thread lives until the last user released it. */
        @JvmStatic
        fun acquire(): GLThread = synchronized(lock) {
            users++
            obtain()
        }

        @JvmStatic
        fun release() = synchronized(lock) {
            users = (users - 1).coerceAtLeast(0)
            if (users == 0) {
                instance?.quitSafely()
                instance = null
            }
        }
    }
}
