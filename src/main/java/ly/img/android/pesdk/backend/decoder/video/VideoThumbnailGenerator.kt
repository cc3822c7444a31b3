package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.opengl.GLES20.GL_LINEAR
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.io.Closeable
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This class generates Thumbnails of [ly.img.android.pesdk.backend.decoder.VideoSource]'s [Bitmap]s to your needs.
 *
 * @see VideoSource
 */
class VideoThumbnailGenerator private constructor() : Releasable {

    /**
     * Requests a thumbnail of the video frame at the [timeInNanoseconds] of the given [ly.img.android.pesdk.backend.decoder.VideoSource].
     *
     * @param videoSource the requested [ly.img.android.pesdk.backend.decoder.VideoSource]
     * @param timeInNanoseconds the requested time.
     * @param thumbnailWidth the output View-Width
     * @param thumbnailHeight the output View-Height
     * @param payload a custom value carried along with the request
     * @param callback called with the [FrameRequest] including its result
     */
    @Suppress("LongParameterList")
    @JvmOverloads
    fun requestThumbnail(
        videoSource: VideoSource,
        timeInNanoseconds: Long,
        thumbnailWidth: Int = 512,
        thumbnailHeight: Int = thumbnailWidth,
        payload: Long = 0,
        callback: (request: FrameRequest) -> Unit
    ): Closeable {
        val request = FrameRequest(videoSource, timeInNanoseconds, thumbnailWidth, thumbnailHeight, callback, null, payload)
        requestThumbnail(request)

        return request
    }

    /**
     * Builder to request a Thumbnail for the given [videoSource] image.
     *
     * @param request The FrameRequest instance to execute the request
     */
    fun requestThumbnail(request: FrameRequest) {
        requestLock.withLock {
            // Requests are grouped by source: one map per source, keyed by time, found by
            // comparing the source of its first entry.
            val requests = requestsPerSource.firstOrNull { map ->
                map.firstEntry()?.value?.videoSource == request.videoSource
            } ?: TreeMap<Long, FrameRequest>().also { requestsPerSource.add(it) }

            // A second request for the same time replaces the first in the map; a different
            // callback is chained as pairRequest so both get the result, while the same callback
            // just revives a canceled request.
            requests.put(request.timeInNanoseconds, request)?.also {
                if (it.callback != request.callback) {
                    request.pairRequest = it
                } else {
                    it.canceled = false
                }
            }
        }

        // Called outside the lock so the processing thread can take requestLock without waiting on
        // this caller.
        triggerProcessing()
    }

    @Suppress("unused")
    @Throws(Throwable::class)
    protected fun finalize() {
        internalRelease()
    }

    private val captureCacheLock = ReentrantLock()
    private var captureReference = ConditionalCache<GlVideoCapture>(
        finalize = { it.releaseGlContext() }
    )

    private fun getCaptureInstance(): GlVideoCapture? {
        return captureCacheLock.withLock {
            // Marks the cached capture as reusable, so the branch below only builds a new one when
            // none is cached.
            captureReference._bound.reuseCache = true
            val bound = captureReference._bound

            var capture = bound.parent.cache
            if (capture == null || !bound.reuseCache) {
                if (capture != null) bound.parent.finalize(capture)
                // The capture owns GL textures, so it must be created on the GL render thread; if
                // that yields nothing, processing stops until the next trigger.
                capture = ThreadUtils.glRender.syncWithGlContext {
                    GlVideoCapture()
                } ?: return null
                bound.parent.cache = capture
            }
            capture
        }
    }

    internal fun internalRelease() {
        captureReference.release()
        frameProcessorHandler = null
        frameProcessorThread.quit()
    }


    private val requestLock = ReentrantLock(true)

    private var requestsPerSource = LinkedList<TreeMap<Long, FrameRequest>>()

    private val processRequests: (Message) -> Boolean = {
        @Suppress("LoopWithTooManyJumpStatements")
        whileLoop@ while (true) {
            val requests = requestLock.withLock {
                requestsPerSource.firstOrNull()
            } ?: break@whileLoop

            while (true) {
                // No capture available ends all processing; pending requests stay queued for a
                // later trigger.
                val request = getCaptureInstance() ?: break@whileLoop

                // Prefer the next frame after the current decoder position, otherwise start over.
                val requestKey =
                    requestLock.withLock {
                        // Picking the nearest time at or after the decoder position avoids seeking
                        // backwards; with nothing later, it wraps to the earliest request.
                        requests.ceilingEntry(request.presentationTimeInNano)
                            ?: requests.firstEntry()
                    } ?: continue@whileLoop

                val requestResult = requestKey.value
                // Canceled requests are not decoded but still get NOTHING_BITMAP and are removed
                // from the map.
                val frame =
                    (if (!requestResult.canceled) request
                        .getThumbnail(requestResult.videoSource, requestResult.timeInNanoseconds, requestResult.width, requestResult.height)
                    else null)
                        ?: BitmapFactoryUtils.NOTHING_BITMAP

                requestLock.withLock {
                    requestResult.result = frame
                    requests.remove(requestResult.timeInNanoseconds)
                    // Dropping the empty map lets the outer loop move on to the next source.
                    if (requests.isEmpty())
                        requestsPerSource.remove(requests)
                }

                // The callback runs outside requestLock so it may issue new requests without
                // deadlock.
                if (!requestResult.canceled)
                    requestResult.triggerCallback()
            }
        }

        false
    }


    private var frameProcessorThread: HandlerThread = HandlerThread("video decoder").also { it.start() }
    private var frameProcessorHandler: Handler? = Handler(frameProcessorThread.looper, processRequests)

    private fun triggerProcessing() {
        val frameProcessorHandler = frameProcessorHandler ?: return
        // At most one pending message: the handler drains every queued request per run, so extra
        // messages would add nothing.
        if (frameProcessorHandler.hasMessages(0))
            return

        frameProcessorHandler.sendEmptyMessage(0)
    }

    /**
     * Releases all internal connections. **This instance should not be used longer.**
     */
    override fun release() = singletonReference.destroy()

    /**
     * Decodes frames of a [VideoSource] into a GL texture and reads them back as [Bitmap]s.
     */
    private inner class GlVideoCapture : GlObject() {

        private var currentVideoSource: VideoSource? = null

        val presentationTimeInNano: Long
            get() = videoTexture.surfacePresentationTimeInNano

        var isNotReleased = true
        val releaseLock = ReentrantLock(true)

        private val bufferCache = ConditionalCache<GlRawTextureData>()

        val videoTexture: GlVideoTexture = GlVideoTexture().also {
            it.setBehave(GL_LINEAR)
        }
        private val copyTexture: GlFrameBufferTexture = GlFrameBufferTexture().also {
            it.setBehave(GL_LINEAR)
        }

        // After release the texture must not be touched, so source changes are ignored once
        // isNotReleased is false.
        fun ensureSource(source: VideoSource) = releaseLock.withLock {
            if (isNotReleased) {
                currentVideoSource = source
                videoTexture.setSource(source)
            }
        }

        fun waitForNextFame(timeInNano: Long) {
            releaseLock.withLock {
                if (isNotReleased)
                    videoTexture.waitForNextFame(timeInNano)
            }
        }

        fun getBitmap(textureWidth: Int, textureHeight: Int): Bitmap? {
            return ThreadUtils.glRender.syncWithGlContext {
                // The copy texture is resized to the requested size, so the frame is scaled to
                // width×height when copied.
                copyTexture.changeSize(textureWidth, textureHeight)
                copyTexture.copyFrom(videoTexture)
                copyTexture.getBitmap()
            }
        }

        fun getThumbnail(
            requestSource: VideoSource,
            timeInNanoseconds: Long,
            thumbnailWidth: Int,
            thumbnailHeight: Int
        ): Bitmap? {
            ensureSource(requestSource)
            waitForNextFame(timeInNanoseconds)

            var frame = getBitmap(thumbnailWidth, thumbnailHeight)
            // If the source was not applied because the capture was released meanwhile, there is
            // no frame; otherwise the lookup is retried and any exception there gives a null frame.
            if (requestSource != currentVideoSource)
                frame = if (isNotReleased) try {
                    getThumbnail(requestSource, timeInNanoseconds, thumbnailWidth, thumbnailHeight)
                } catch (e: Exception) {
                    null
                } else null

            return frame
        }

        override fun onRelease() {
            releaseLock.withLock {
                // Cleared first, under releaseLock, so ensureSource and waitForNextFame stop using
                // the textures before they are freed.
                isNotReleased = false

                captureCacheLock.withLock {
                    captureReference.release()
                }
                videoTexture.releaseGlContext()
                copyTexture.releaseGlContext()
            }
        }
    }

    /**
     * @property videoSource the requested [VideoSource] this requested needs to render the frame at the given [timeInNanoseconds]
     * @property timeInNanoseconds the requested time
     * @property width the output view-width
     * @property height the output view-height
     * @property result the resulting [Bitmap] at [timeInNanoseconds] with the given dimensions
     * @property payload a custom value carried along with the request
     * @property callback the callback that gets triggered if [result] is ready
     */
    class FrameRequest(
        val videoSource: VideoSource,
        val timeInNanoseconds: Long,
        width: Int,
        height: Int,
        internal var callback: ((request: FrameRequest) -> Unit)?,
        /**
         * If multiple requests with the same source and [timeInNanoseconds] were made, all further request gets resolved parallel.
         */
        internal var pairRequest: FrameRequest? = null,
        var payload: Long = 0,
    ) : Closeable {

        var result: Bitmap = BitmapFactoryUtils.NOTHING_BITMAP
            set(value) {
                field = value
                // The result is forwarded along the pairRequest chain so every chained request
                // gets the same bitmap.
                pairRequest?.result = value
            }
        val width: Int = width
            get() = pairRequest?.let { if (!canceled) max(it.width, field) else it.width } ?: field
        val height: Int = height
            get() = pairRequest?.let { if (!canceled) max(it.height, field) else it.height } ?: field

        var canceled = false
            get() = pairRequest?.let { it.canceled && field } ?: field
            set(value) {
                field = value
            }

        internal fun triggerCallback() {
            // Chained requests get their callbacks first; each callback fires at most once because
            // it is cleared after use.
            pairRequest?.triggerCallback()
            if (!canceled) {
                callback!!(this)
                callback = null
            }
        }

        /**
         * Equality uses only source and time, matching the per-source map keyed by time; size,
         * payload and callback do not count.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as FrameRequest

            if (videoSource != other.videoSource) return false
            if (timeInNanoseconds != other.timeInNanoseconds) return false

            return true
        }

        override fun hashCode(): Int {
            var result1 = videoSource.hashCode()
            result1 = 31 * result1 + timeInNanoseconds.hashCode()
            return result1
        }

        override fun close() {
            // Only marks the request; a frame already decoding still finishes, but its callback is
            // skipped.
            canceled = true
        }

    }


    companion object {
        private val singletonReference = SingletonReference(
            finalize = { it.internalRelease() },
            factory = { VideoThumbnailGenerator() }
        )

        /**
         * Acquires the shared [VideoThumbnailGenerator] instance.
         */
        fun acquire(): VideoThumbnailGenerator {
            // Each acquire counts as a user of the shared instance; release() destroys it through
            // singletonReference.
            singletonReference.acquire()
            return singletonReference.value
        }
    }
}
