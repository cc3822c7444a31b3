package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.view.Surface
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.video.NativeVideoDecoder

/**
 * An external texture showing the frames of a [VideoSource]: a decoder renders into the
 * texture's SurfaceTexture, and a new frame is latched when the texture is next bound.
 */
open class GlVideoTexture : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {

    private val lock = Object()
    private var source: VideoSource? = null
    private var decoder: NativeVideoDecoder? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    @Volatile
    private var frameAvailable = false

    var width: Int = 1
        private set
    var height: Int = 1
        private set
    /** Clockwise rotation of the video frames in degrees. */
    var rotation: Int = 0
        private set

    override val textureWidth: Int
        get() = width
    override val textureHeight: Int
        get() = height

    /** Presentation time of the last decoded frame. */
    @Volatile
    var surfacePresentationTimeInNano: Long = -1
        private set

    /** True once a frame of the current source was decoded. */
    @Volatile
    var videoIsLoaded: Boolean = false
        private set

    private val decodeExecutor = Executors.newSingleThreadExecutor { Thread(it, "GlVideoTextureDecoder").apply { isDaemon = true } }
    private var pendingRequest: Future<*>? = null

    override fun isExternalTexture(): Boolean = true

    /** Decodes [videoSource] from now on; setting the same source again only restores a released decoder. */
    fun setSource(videoSource: VideoSource) {
        ensureSurface()
        synchronized(lock) {
            if (videoSource == source && decoder != null) return
            decoder?.release()
            source = videoSource
            videoIsLoaded = false
            surfacePresentationTimeInNano = -1
            decoder = try {
                NativeVideoDecoder(videoSource).also { newDecoder ->
                    width = newDecoder.currentFormat.width
                    height = newDecoder.currentFormat.height
                    rotation = newDecoder.streamingFormat().let { format ->
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
                    }
                    surface?.let { newDecoder.surface = it }
                }
            } catch (e: NativeVideoDecoder.InvalidVideoSource) {
                null
            }
        }
    }

    /** The texture and its SurfaceTexture are made on the GL thread. */
    private fun ensureSurface() {
        if (surface != null) return
        val thread = GLThread.getIfExists()
        if (thread == null || thread.isCurrentThread) attach() else thread.syncWithGlContext { attach() }
    }

    override fun onAttach(handle: Int) {
        val texture = SurfaceTexture(handle).apply {
            setOnFrameAvailableListener {
                synchronized(lock) {
                    frameAvailable = true
                    lock.notifyAll()
                }
            }
        }
        surfaceTexture = texture
        surface = Surface(texture).also { newSurface -> synchronized(lock) { decoder?.surface = newSurface } }
    }

    /**
     * Decodes up to the first frame after [timeInNano] and waits until it reached the texture;
     * false if there is no such frame.
     */
    fun waitForNextFame(timeInNano: Long): Boolean {
        val found = synchronized(lock) {
            val currentDecoder = decoder ?: return false
            currentDecoder.decodeFrameAt(timeInNano / 1000) { info ->
                surfacePresentationTimeInNano = info.presentationTimeUs * 1000
                videoIsLoaded = true
            }
        }
        if (found) {
            synchronized(lock) {
                if (!frameAvailable) lock.wait(FRAME_WAIT_MS)
            }
        }
        return found
    }

    /** Asks for the frame after [timeInNano]; without [wait] it is decoded in the background. */
    fun requestNextFrame(timeInNano: Long, wait: Boolean) {
        if (wait) {
            waitForNextFame(timeInNano)
        } else {
            // Only the newest request counts; one still queued is dropped.
            pendingRequest?.cancel(false)
            pendingRequest = decodeExecutor.submit { waitForNextFame(timeInNano) }
        }
    }

    override fun bindTexture(slot: Int): Int {
        val unit = super.bindTexture(slot)
        if (frameAvailable) {
            frameAvailable = false
            surfaceTexture?.updateTexImage()
        }
        return unit
    }

    /** Releases the decoder; the texture stays, and setting the source again restores decoding. */
    fun decoderRelease() {
        synchronized(lock) {
            decoder?.release()
            decoder = null
        }
    }

    override fun onRelease() {
        decoderRelease()
        decodeExecutor.shutdown()
        decodeExecutor.awaitTermination(FRAME_WAIT_MS, TimeUnit.MILLISECONDS)
        surface?.release()
        surfaceTexture?.release()
        surface = null
        surfaceTexture = null
        super.onRelease()
    }

    companion object {
        private const val FRAME_WAIT_MS = 100L
    }
}
