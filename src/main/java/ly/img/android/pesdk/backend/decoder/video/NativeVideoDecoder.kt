/*
 * Decodes the video track of a VideoSource with an Android MediaCodec that is fed one sample at a
 * time from a MediaExtractor, either rendering frames to a Surface or copying raw output bytes.
 * Callers step it through decodeNextFrame, decodeFrameAt or pullNextRawData, and each pass queues
 * at most one input sample, dequeues at most one output buffer and reports in-range frames through
 * a callback. The stepping methods hold releaseLock and check isReleased while touching the codec,
 * the extractor, the inputAvailable and outputAvailable flags, the reused bufferInfo and the set
 * of seen presentation times. initDecoder picks a codec by name, skips names that fail, falls back
 * to a codec created by MIME type, and is the common recovery path after an IllegalStateException.
 * Setting source or surface rebuilds or reconfigures the codec.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.backend.utils.MediaUtils
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.convert

/**
 * Wraps a native [MediaCodec] decoder that decodes the video track of a [VideoSource].
 */
@Suppress("MemberVisibilityCanPrivate")
open class NativeVideoDecoder @Throws(InvalidVideoSource::class) constructor(source: VideoSource) : MediaDecoder, Releasable {
    /**
     * Wraps the codec's input buffers by index for queueInput. initDecoder rebuilds it after each
     * start(); while it is null, queueInput reports INPUT_END.
     */
    private var decoderInputBuffers: InputBufferCompat? = null
    /**
     * Created lazily on the first raw output dequeue and bound to the codec that existed then;
     * release() and finalize() clear it, initDecoder does not.
     */
    private var decoderOutputBuffers: OutputBufferCompat? = null

    /**
     * Set only by release() while holding releaseLock. Each locked block in this class checks it,
     * so no codec or extractor call starts after resources are freed.
     */
    var isReleased = false
    /**
     * Microseconds added to the requested time in decodeFrameAt. It starts at 0, and the source
     * setter sets it to minus VideoSource.framesDurationInNano(1, frameRate) converted from ns to
     * µs; a result of 33,333,333 ns gives -33,333.
     */
    var frameFetchOffsetInMicro = 0L

    /**
     * Volatile so other threads see a swapped codec. The setter releases the previous codec
     * whenever a different instance or null is assigned, so the class owns whatever codec it
     * holds.
     */
    @Volatile
    var mediaDecoder: MediaCodec? = null
        set(value) {
            // Assigning the same instance is a no-op, which lets initDecoder reassign a reused
            // codec without releasing it.
            if (field != value) {
                field?.release()
                field = value
            }
        }

    /**
     * Set before configure/start in initDecoder and by startDecoder, cleared by stopDecoder and
     * the reuse path; stop() is only called while it is true, and startDecoder only calls start()
     * while it is false.
     */
    private var isStartTriggered: Boolean = false

    /**
     * Could be initialized and be null. Setting this property will result in setting the surface of the
     * decoder, if a decoder is available.
     */
    var surface: Surface? = null
        set(value) {
            // Also runs when no codec exists yet, so assigning the same surface again still
            // triggers initDecoder. Assigning null only stores the field and leaves the codec as
            // configured.
            if (field != value || mediaDecoder == null) {
                field = value
                if (value != null) {
                    releaseLock.withLock {
                        if (!isReleased) {
                            try {
                                // setOutputSurface exists from API 23 and switches the render
                                // target of a configured codec without reconfiguring it. Below 23,
                                // or without a codec, initDecoder configures a codec with the new
                                // surface.
                                if (Build.VERSION.SDK_INT >= 23 && mediaDecoder != null) {
                                    try {
                                        mediaDecoder?.setOutputSurface(value)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        // reset() returns the codec to the uninitialized state,
                                        // from which initDecoder can configure it again or replace
                                        // it.
                                        mediaDecoder?.reset()
                                        initDecoder()
                                    }
                                } else {
                                    initDecoder()
                                }
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                                initDecoder()
                            }
                        }
                    }
                }
            }
        }

    /**
     * Consecutive INPUT_TIMEOUT results in the decode loops; any other queueInput result and every
     * initDecoder call set it back to 0.
     */
    var timeOutRetries: Int = 0
    /**
     * One instance reused by every dequeueOutputBuffer call and handed to the onFrameReached
     * callbacks, so its fields are overwritten by the next dequeue; callers must copy what they
     * keep.
     */
    var bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()

    /**
     * Guards [mediaDecoder], [extractor] and [currentFormat] against being released or switched
     * while they are in use.
     */
    var releaseLock: ReentrantLock = ReentrantLock(true)

    // Set to false when queueInput has no more input data
    var inputAvailable: Boolean = true
    // Set to false when dequeueOutputBuffer has no more output
    var outputAvailable: Boolean = true

    /**
     * This property is gated and could throw [InvalidVideoSource].
     */
    var extractor: MediaExtractor = source.createMediaExtractor() ?: throw InvalidVideoSource()
        set(value) {
            // Releases the old extractor when a new one is assigned, so the source setter does not
            // keep two open.
            if (field != value) {
                field.release()
                field = value
            }
        }

    /** This property is gated and could throw [InvalidVideoSource]. */
    var currentFormat: VideoSource.FormatInfo = source.fetchFormatInfo() ?: throw InvalidVideoSource()

    /**
     * Stays until initDecoder runs, which replaces it with CODEC_SUPPORTED or CODEC_UNSUPPORTED;
     * the source setter recomputes it with the same rule.
     */
    var supportStatus: DecoderSupportStatus = if (source.isValidMediaFile)
        DecoderSupportStatus.CONTAINER_UNSUPPORTED
    else
        DecoderSupportStatus.UNKNOWN
    /**
     * Sorted set of every presentation time seen in decoded output, including frames that were
     * skipped as out of range. decodeFrameAt calls higher() on it to find the first known frame
     * after a requested time; the source setter clears it.
     */
    val seekTimingsInUs: TreeSet<Long> = TreeSet<Long>().also { it.add(0L) }
    /**
     * Capacity used by createSampleBuffer; refreshed from the new format when the source changes.
     */
    var bufferSize: Int = currentFormat.bufferSize
    /**
     * Presentation time of the last dequeued output buffer, or -1 before any; decodeFrameAt
     * compares it with the request to decide whether to seek or skip.
     */
    var lastPresentationTimeInUs: Long = -1L

    var source = source
        /**
         * Setting the source retrieves a new [extractor] and [currentFormat] and reinitializes the decoder.
         * Throws [InvalidVideoSource] if one of them could not be retrieved.
         *
         * If a new decoder could be initialized well depends on the device capabilities.
         * @see initDecoder
         */
        @Throws(InvalidVideoSource::class)
        set(value) {
            // The lock makes the swap of extractor, format and codec atomic for decoding threads;
            // it is reentrant, so initDecoder can lock again inside.
            if (field != value) {
                releaseLock.withLock {
                    if (!isReleased) {
                        try {
                            field = value
                            // The extractor setter releases the old extractor. InvalidVideoSource
                            // extends IllegalAccessException, so the catch below does not handle
                            // it and it propagates to the caller.
                            extractor = value.createMediaExtractor()
                                    ?: throw InvalidVideoSource()

                            currentFormat = value.fetchFormatInfo()
                                    ?: throw InvalidVideoSource()
                            // Times from the previous video would otherwise let decodeFrameAt
                            // match frames that do not exist in the new one.
                            seekTimingsInUs.clear()
                            lastPresentationTimeInUs = -1L
                            bufferSize = currentFormat.bufferSize

                            frameFetchOffsetInMicro = -VideoSource
                                    .framesDurationInNano(1, value.fetchFormatInfo()!!.frameRate)
                                    .convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS)

                            supportStatus = if (value.isValidMediaFile)
                                DecoderSupportStatus.CONTAINER_UNSUPPORTED
                            else
                                DecoderSupportStatus.UNKNOWN

                            // Configures a codec for the new format; the current codec is reused
                            // if the same codec name is chosen, otherwise it is released when
                            // mediaDecoder is reassigned.
                            initDecoder()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                            initDecoder()
                        }
                    }
                }
            }
        }

    /**
     * Read-only view of currentFormat, read by initDecoder and streamingFormat.
     */
    val format: VideoSource.FormatInfo
        get() = currentFormat

    override fun streamingFormat(): MediaFormat {
        return format.native
    }

    /**
     * Copies the next extractor sample into buffer at offset 0 and describes it in info, without
     * involving the codec; advancing afterwards makes the next call read the following sample.
     */
    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val size = extractor.readSampleData(buffer, 0)
        info.size = (size butMin 0)
        info.flags = extractor.sampleFlags
        // readSampleData returns a negative size when no sample is left, which is reported as end
        // of stream.
        if (size < 0) {
            info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        }
        info.presentationTimeUs = extractor.sampleTime
        info.offset = 0
        // Advance only after sampleFlags and sampleTime were read, because they describe the
        // sample just copied.
        extractor.advance()
    }

    /**
     * A new heap buffer on each call, with bufferSize capacity taken from the format.
     */
    override fun createSampleBuffer(): ByteBuffer {
        return ByteBuffer.allocate(bufferSize)
    }

    /**
     * Find the first video track and return its index.
     */
    private fun MediaExtractor.findFirstVideoTrack(): Int {
        for (trackIndex in 0 until trackCount) {
            if (getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                return trackIndex
            }
        }
        // -2 when no track has a video MIME type.
        return -2
    }

    /**
     * One output step that waits up to DECODER_OUTPUT_TIMEOUT. A frame is in range when it is not
     * empty, not before firstFrameAfterUs (a negative start means unbounded) and not after
     * lastFrameBeforeUs (a non-positive end means unbounded). Returns false after end of stream or
     * a frame past the end, and true when nothing was dequeued.
     */
    fun drainOutput(
        firstFrameAfterUs: Long,
        lastFrameBeforeUs: Long,
        decoder: MediaCodec,
        onFrameReached: (MediaCodec.BufferInfo) -> Unit
    ): Boolean {
        var outputAvailable = true

        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 1 * DECODER_OUTPUT_TIMEOUT)
        if (decoderStatus >= 0) {
            // With firstFrameAfterUs 500,000 and a frame at 466,667, afterRangeStart is false, so
            // the frame is released unrendered and not reported.
            val afterRangeStart = !(firstFrameAfterUs >= 0 && bufferInfo.presentationTimeUs < firstFrameAfterUs)
            val beforeRangeEnd = !(lastFrameBeforeUs > 0 && bufferInfo.presentationTimeUs > lastFrameBeforeUs)
            // Buffers with size 0, such as a bare end-of-stream buffer, are never rendered or
            // reported.
            val inTimeRange = bufferInfo.size != 0 && afterRangeStart && beforeRangeEnd

            // BUFFER_FLAG_PARTIAL_FRAME exists from API 26; partial frames may still be rendered
            // but are not passed to the callback.
            val isPartialFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0)

            // Recorded even for out-of-range frames, so later lookups know the times of skipped
            // frames too.
            seekTimingsInUs.add(bufferInfo.presentationTimeUs)

            // true renders the buffer to the configured surface; false just returns it to the
            // codec.
            decoder.releaseOutputBuffer(decoderStatus, inTimeRange)

            if (inTimeRange && !isPartialFrame) {
                onFrameReached(bufferInfo)
            }

            lastPresentationTimeInUs = bufferInfo.presentationTimeUs

            // All decoded frames have been rendered, we can stop playing now
            outputAvailable = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && beforeRangeEnd
        }

        return outputAvailable
    }

    /**
     * Same step as drainOutput without range checks or rendering: each output buffer is copied
     * into a new byte array before being returned to the codec.
     */
    private fun drainOutputRaw(
        decoder: MediaCodec,
        onFrameReached: (bufferInfo: MediaCodec.BufferInfo, data: ByteArray) -> Unit
    ): Boolean {
        var outputAvailable = true

        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 1 * DECODER_OUTPUT_TIMEOUT)
        if (decoderStatus >= 0) {
            var decoderOutputBuffers = decoderOutputBuffers
            if (decoderOutputBuffers == null) {
                decoderOutputBuffers = OutputBufferCompat(decoder)
                this.decoderOutputBuffers = decoderOutputBuffers
            }

            // Sized by bufferInfo.size, so an empty end-of-stream buffer still reaches the
            // callback as an empty array.
            val bytes = ByteArray(bufferInfo.size)
            decoderOutputBuffers.get(decoderStatus)?.let {
                it.get(bytes)
                it.clear()
            }

            // Released only after copying, because a buffer must not be read once it is returned
            // to the codec.
            decoder.releaseOutputBuffer(decoderStatus, false)

            onFrameReached(bufferInfo, bytes)

            // All decoded frames have been rendered, we can stop playing now
            outputAvailable = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
        }

        return outputAvailable
    }

    /**
     * Feeds one extractor sample into a free codec input buffer. Returns INPUT_TAKEN after queuing
     * and advancing; INPUT_END when there is no input wrapper or the extractor is exhausted, in
     * which case an empty end-of-stream buffer is queued so the codec emits its remaining frames;
     * INPUT_TIMEOUT when no buffer freed up within DECODER_INPUT_TIMEOUT; INPUT_EVENT for other
     * negative codes.
     */
    fun queueInput(decoder: MediaCodec): Int {
        val inputBufferId = decoder.dequeueInputBuffer(DECODER_INPUT_TIMEOUT)
        if (inputBufferId >= 0) {
            val decoderInputBuffer = decoderInputBuffers?.get(inputBufferId) ?: return INPUT_END
            val sampleSize = extractor.readSampleData(decoderInputBuffer, 0)
            return if (sampleSize >= 0) {
                // The sample time is read before advance(), since it belongs to the sample just
                // copied; sample flags are passed as 0.
                decoder.queueInputBuffer(inputBufferId, 0, sampleSize, extractor.sampleTime, 0)
                extractor.advance()
                INPUT_TAKEN
            } else {
                decoder.queueInputBuffer(
                    inputBufferId,
                    0,
                    0,
                    0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
                INPUT_END
            }
        }

        // -1 means no input buffer became available within the timeout
        return if (inputBufferId == -1) INPUT_TIMEOUT else INPUT_EVENT
    }


    /**
     * One step of raw decoding: creates the codec lazily, queues one sample while input remains,
     * then copies at most one output buffer for onFrameReached. Returns true while more output is
     * expected; false after end of stream, when both flags are already false, when no codec can be
     * created, after release, or after an IllegalStateException, which also rebuilds the codec.
     */
    @Throws(IOException::class)
    override fun pullNextRawData(
        onFrameReached: (bufferInfo: MediaCodec.BufferInfo, data: ByteArray) -> Unit
    ): Boolean {
        releaseLock.withLock {
            if (!isReleased) {
                try {
                    var decoder = mediaDecoder

                    if (decoder == null) {
                        initDecoder()
                        // initDecoder leaves mediaDecoder null when no codec could be configured.
                        decoder = mediaDecoder ?: return false
                    }

                    if (inputAvailable || outputAvailable) {
                        // After INPUT_END no more samples are queued until initDecoder or seekTo
                        // enable input again.
                        if (inputAvailable) inputAvailable = queueInput(decoder) != INPUT_END

                        if (outputAvailable) {
                            val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 1 * DECODER_OUTPUT_TIMEOUT)
                            if (decoderStatus >= 0) {
                                var decoderOutputBuffers = decoderOutputBuffers
                                if (decoderOutputBuffers == null) {
                                    decoderOutputBuffers = OutputBufferCompat(decoder)
                                    this.decoderOutputBuffers = decoderOutputBuffers
                                }

                                val bytes = ByteArray(bufferInfo.size)
                                decoderOutputBuffers.get(decoderStatus)?.let {
                                    it.get(bytes)
                                    it.clear()
                                }

                                decoder.releaseOutputBuffer(decoderStatus, false)

                                onFrameReached(bufferInfo, bytes)

                                // All decoded frames have been rendered, we can stop playing now
                                outputAvailable = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
                            }
                        }

                        // Returns false once the decoder has delivered its last output.
                        return outputAvailable
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                }
            }
            return false
        }
    }

    /**
     * Init the decoder and check for valid decoder existence
     */
    fun initDecoder() {
        // A new codec gets a fresh timeout budget in the decode loops.
        timeOutRetries = 0

        // Decoder config
        val currentFormat = format
        // "[MIME_TYPE_DECODER]", the same text as MIME_TYPE_DECODER, marks the attempt that
        // creates a codec by MIME type instead of by name; failing on that attempt ends the loop.
        var decoderByName = "[MIME_TYPE_DECODER]"
        val blockedDecoders = ArrayList<String>()
        // Each pass tries one candidate. A pass is repeated only after a named codec failed, and
        // then its name is blocked before the next search: if A fails, the search excludes [A] and
        // finds B; if B fails, it excludes [A, B]; once no name is left, the MIME-type codec is
        // tried.
        while (true) {
            var newDecoder: MediaCodec? = null
            try {
                if (decoderByName != "[MIME_TYPE_DECODER]") {
                    blockedDecoders.add(decoderByName)
                }

                // Find decoder name
                val foundDecoder = MediaUtils.Video.findVideoDecoderCodec(
                    currentFormat.mimeType,
                    currentFormat.width,
                    currentFormat.height,
                    currentFormat.frameRate,
                    blockedDecoders
                )
                decoderByName = foundDecoder ?: "[MIME_TYPE_DECODER]"

                // Init decoder
                val decoder = if (foundDecoder != null) {
                    // Reuses the current codec when it has the chosen name: it is stopped if
                    // started and reset, which returns it to the uninitialized state configure()
                    // needs. A different name, a released decoder or any exception yields null, so
                    // a new codec is created.
                    val reusableDecoder = releaseLock.withLock {
                        // reuse the current decoder if it has the same name
                        if (!isReleased) {
                            try {
                                mediaDecoder?.run {
                                    if (name != foundDecoder) {
                                        null
                                    } else {
                                        if (isStartTriggered) {
                                            isStartTriggered = false
                                            stop()
                                        }
                                        reset()
                                        this
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        } else {
                            null
                        }
                    }

                    // Create new decoder
                    reusableDecoder ?: MediaCodec.createByCodecName(foundDecoder).also { newDecoder = it }
                } else {
                    MediaCodec.createDecoderByType(currentFormat.mimeType).also { newDecoder = it }
                }

                // Set before configure and start, so stop paths treat this codec as started.
                isStartTriggered = true

                // Configured with the current surface; with a null surface the decoded frames stay
                // in output buffers instead of being rendered.
                decoder.configure(currentFormat.native, surface, null, 0 /* flags*/)
                decoder.start()
                // Input buffers are taken after start().
                decoderInputBuffers = InputBufferCompat(decoder)

                supportStatus = DecoderSupportStatus.CODEC_SUPPORTED
                // The setter releases the previous codec if this is a different instance.
                mediaDecoder = decoder

            } catch (e: IllegalArgumentException) {
                newDecoder?.release()
                // Only a failure of the MIME-type attempt means no usable codec: the status
                // becomes CODEC_UNSUPPORTED and mediaDecoder is cleared, releasing any previous
                // codec. A failed named codec just moves on to the next candidate.
                if (decoderByName == "[MIME_TYPE_DECODER]") {
                    supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
                    Log.e(javaClass.simpleName, "No Decoder resource found, device do not fit the minimum requirements for this video format.")
                    e.printStackTrace()
                    mediaDecoder = null
                } else {
                    continue
                }
            } catch (e: Exception) {
                newDecoder?.release()
                e.printStackTrace()
                if (decoderByName == "[MIME_TYPE_DECODER]") {
                    supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
                    mediaDecoder = null
                } else {
                    continue
                }
            }
            // Reached after success and after the final failure; logs the names that failed
            // together with the MIME types each supports.
            if (blockedDecoders.size > 0) {
                Log.e(
                    javaClass.simpleName,
                    "Some decoder resources are blocked by the device or another Application." +
                            "The decoding is maybe slow, this can be a limitation of cheap devices, " +
                            "an issue with input video format, or an issue with another Application." +
                            "Sorry, but there is nothing vendor.example can do against it.\n" +
                            "Blocked decoders are: [\n${
                                blockedDecoders.joinToString(separator = ",\n") {
                                    "$it compiled for ${
                                        MediaUtils.findDecoderSupportedMimeTypes(
                                            it,
                                            false
                                        )
                                            .let {
                                                if (it.isEmpty()) {
                                                    "no other MIME_TYPE."
                                                } else {
                                                    it.joinToString(", ")
                                                }
                                            }
                                    }"
                                }
                            }\n]")
            }
            // The new codec starts with empty pipelines, so input and output are enabled again;
            // the extractor position is left where it was.
            inputAvailable = true
            outputAvailable = true
            return
        }
    }

    /**
     * Checked before locking and cleared before stop(), so repeated calls stop the codec only
     * once.
     */
    fun stopDecoder() {
        if (isStartTriggered) {
            releaseLock.withLock {
                if (!isReleased) {
                    try {
                        isStartTriggered = false
                        mediaDecoder?.stop()
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        initDecoder()
                    }
                }
            }
        }
    }

    /**
     * initDecoder already starts the codec, so start() here runs only after a stopDecoder call.
     */
    fun startDecoder() {
        if (!isStartTriggered) {
            releaseLock.withLock {
                if (!isReleased) {
                    try {
                        isStartTriggered = true
                        mediaDecoder?.start()
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        initDecoder()
                    }
                }
            }
        }
    }

    /**
     * Decodes the frame at [timeInUs] (shifted by [frameFetchOffsetInMicro]) and passes it to [onFrameReached].
     * Seeks first if the current decoder position does not fit the requested time.
     */
    fun decodeFrameAt(timeInUs: Long, onFrameReached: (bufferInfo: MediaCodec.BufferInfo) -> Unit): Boolean {
        // With timeInUs 1,000,000 and frameFetchOffsetInMicro -33,333 the sum is 966,667; butMin
        // 0L is applied to it.
        val offset = (timeInUs + frameFetchOffsetInMicro) butMin 0L
        // higher() returns the smallest seen time above offset + 1. With seen times {0, 33,333,
        // 66,666} and offset 40,000 it returns 66,666; if that is also the last decoded frame,
        // nothing has to be decoded.
        val lastStartPosInUs = (offset + 1L) butMin 0L
        val lastUs = lastPresentationTimeInUs

        val nextInSeekTimings: Long? = seekTimingsInUs.higher(lastStartPosInUs)
        if (nextInSeekTimings != null && nextInSeekTimings == lastUs) {
            // The last decoded frame is already the next one after the requested time
            return true
        }

        // With offset 966,667 a last time of 1,000,000 is ahead of the request and forces a seek,
        // 900,000 is 66,667 µs behind and does not, and 0 is more than one second behind and does.
        if (lastUs > offset || offset - lastUs > 1000_000L) {
            // Seek only if the requested time is before the current decoder position or more than one second ahead
            Log.v(javaClass.simpleName, "autoSeek ${lastUs} > $timeInUs with diff ${lastUs - timeInUs}us")
            // Seeks to the unshifted timeInUs with SEEK_TO_PREVIOUS_SYNC; seekTo flushes the codec
            // and enables both flags, and frames before offset are then decoded but not rendered.
            seekTo(timeInUs)
        }
        var fetchStop = false
        var resetSeek = false
        // Each pass queues at most one sample and dequeues at most one output buffer under the
        // lock; the loop ends once a frame is delivered, output ends, input ends, or the decoder
        // is released.
        while (!fetchStop && !isReleased && inputAvailable) {
            releaseLock.withLock {
                if (!isReleased) {
                    try {
                        val decoder = mediaDecoder

                        if (decoder == null) {
                            return false
                        }

                        val inValue = queueInput(decoder)
                        if (inValue == INPUT_TIMEOUT) {
                            // Post-increment compares the old count, so the 101st consecutive
                            // timeout triggers recovery. The first time the codec is rebuilt and
                            // the extractor sought back to offset; if it stalls again after that,
                            // both flags are cleared and false is returned.
                            if (timeOutRetries++ >= MAX_TIMEOUT_RETRY) {
                                if (resetSeek) {
                                    Log.e(
                                        javaClass.simpleName,
                                        "Video still stuck and restart does not work." +
                                                " This is a device vendor issue or an issue with the video format."
                                    )
                                    inputAvailable = false
                                    outputAvailable = false
                                    return false
                                }
                                Log.e(
                                    javaClass.simpleName,
                                    "Video decoding stuck at ${extractor.sampleTime}us, " +
                                            "this is an device vendor issue. " +
                                            "We try to restart the decoder."
                                )
                                initDecoder()
                                // initDecoder does not move the extractor, so it is sought back
                                // explicitly; mode 0 is SEEK_TO_PREVIOUS_SYNC.
                                extractor.seekTo(offset, 0)
                                resetSeek = true
                            }
                        } else {
                            timeOutRetries = 0
                        }
                        // INPUT_TIMEOUT and INPUT_EVENT keep input enabled, so the next pass tries
                        // again.
                        inputAvailable = inValue != INPUT_END

                        if (outputAvailable) {
                            val lastPresentationTimeUs = -1L butMax currentFormat.durationInUs

                            val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 1 * DECODER_OUTPUT_TIMEOUT)
                            if (decoderStatus >= 0) {
                                val afterRangeStart = !(offset >= 0L && bufferInfo.presentationTimeUs < offset)
                                val beforeRangeEnd = !(lastPresentationTimeUs > 0L && bufferInfo.presentationTimeUs > lastPresentationTimeUs)
                                val inTimeRange = bufferInfo.size != 0 && afterRangeStart && beforeRangeEnd

                                val isPartialFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0)
                                seekTimingsInUs.add(bufferInfo.presentationTimeUs)

                                // Only in-range frames are rendered; earlier frames after a sync
                                // point are decoded and dropped.
                                decoder.releaseOutputBuffer(decoderStatus, inTimeRange)

                                if (inTimeRange && !isPartialFrame) {
                                    onFrameReached(bufferInfo)
                                    fetchStop = true
                                }
                                lastPresentationTimeInUs = bufferInfo.presentationTimeUs

                                // All decoded frames have been rendered, we can stop playing now
                                outputAvailable = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && beforeRangeEnd
                            }
                        }

                        // Returns true when a frame was delivered and more output can follow,
                        // false when output ended; otherwise the loop continues.
                        if (fetchStop || !outputAvailable) {
                            return outputAvailable
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        // The codec is rebuilt and input disabled, so the loop ends and the call
                        // returns false.
                        initDecoder()
                        inputAvailable = false
                    }
                }
            }
        }
        // Reached when input ended, the decoder was released, or an IllegalStateException stopped
        // the loop without a delivered frame.
        return false
    }

    /**
     * Decodes until the next frame inside the given time range is reached and passes it to [onFrameReached].
     */
    @Throws(IOException::class)
    fun decodeNextFrame(
        firstFrameAfterUs: Long = -1L,
        lastFrameBeforeUs: Long = -1L,
        onFrameReached: (bufferInfo: MediaCodec.BufferInfo) -> Unit
    ): Boolean {
        // Same loop as decodeFrameAt, with the range taken from the arguments and without a seek
        // beforehand.
        var fetchStop = false
        var resetSeek = false
        while (!fetchStop && !isReleased && inputAvailable) {
            releaseLock.withLock {
                if (!isReleased) {
                    try {
                        val decoder = mediaDecoder ?: return false

                        val inValue = queueInput(decoder)
                        if (inValue == INPUT_TIMEOUT) {
                            if (timeOutRetries++ >= MAX_TIMEOUT_RETRY) {
                                if (resetSeek) {
                                    Log.e(
                                        javaClass.simpleName,
                                        "Video still stuck and restart does not work." +
                                                " This is a device vendor issue or an issue with the video format."
                                    )
                                    inputAvailable = false
                                    outputAvailable = false
                                    return false
                                }
                                Log.e(
                                    javaClass.simpleName,
                                    "Video decoding stuck at ${extractor.sampleTime}us, " +
                                            "this is an device vendor issue. " +
                                            "We try to restart the decoder."
                                )
                                initDecoder()
                                // Restart seeks the extractor back to firstFrameAfterUs with
                                // SEEK_TO_PREVIOUS_SYNC.
                                extractor.seekTo(firstFrameAfterUs, 0)
                                resetSeek = true
                            }
                        } else {
                            timeOutRetries = 0
                        }
                        inputAvailable = inValue != INPUT_END

                        if (outputAvailable) {
                            // Upper bound for the range check; a non-positive result disables the
                            // end check.
                            val lastPresentationTimeUs = lastFrameBeforeUs butMax currentFormat.durationInUs

                            val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 1 * DECODER_OUTPUT_TIMEOUT)
                            if (decoderStatus >= 0) {
                                val afterRangeStart = !(firstFrameAfterUs >= 0L && bufferInfo.presentationTimeUs < firstFrameAfterUs)
                                val beforeRangeEnd = !(lastPresentationTimeUs > 0L && bufferInfo.presentationTimeUs > lastPresentationTimeUs)
                                val inTimeRange = bufferInfo.size != 0 && afterRangeStart && beforeRangeEnd

                                val isPartialFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0)
                                seekTimingsInUs.add(bufferInfo.presentationTimeUs)

                                decoder.releaseOutputBuffer(decoderStatus, inTimeRange)

                                if (inTimeRange && !isPartialFrame) {
                                    onFrameReached(bufferInfo)
                                    fetchStop = true
                                }

                                lastPresentationTimeInUs = bufferInfo.presentationTimeUs

                                // All decoded frames have been rendered, we can stop playing now
                                outputAvailable = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && beforeRangeEnd
                            }
                        }

                        if (fetchStop || !outputAvailable) {
                            return outputAvailable
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        initDecoder()
                        inputAvailable = false
                    }
                }
            }
        }
        return false
    }

    /**
     * Moves the extractor, then flushes the codec so no frames from the old position come out
     * after the seek. lastPresentationTimeInUs and seekTimingsInUs are kept.
     */
    fun seekTo(timeUs: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        releaseLock.withLock {
            if (!isReleased) {
                try {
                    extractor.seekTo(timeUs, mode)

                    // Only reset the decoder if already initialised
                    try {
                        // flush() errors, for example on a codec that is not running, are ignored
                        // so the seek still takes effect.
                        mediaDecoder?.flush()
                    } catch (e: Exception) {
                    }

                    // Enabled again even after end of stream, so decoding can continue from the
                    // new position.
                    inputAvailable = true
                    outputAvailable = true
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                }
            }
        }
    }

    /**
     * Runs block under the lock unless released. An IllegalStateException from block rebuilds the
     * codec and then calls onError; other exceptions propagate.
     */
    fun hotReleaseGuard(
        onError: () -> Unit = {},
        block: () -> Unit
    ) {
        releaseLock.withLock {
            if (!isReleased) {
                try {
                    block()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                    onError()
                }
            }
        }
    }

    /**
     * Runs only once: isReleased is set first while locked, so threads waiting on the lock skip
     * their work afterwards. Codec stop and release errors are only logged, so the extractor is
     * still released.
     */
    override fun release() {
        releaseLock.withLock {
            if (!isReleased) {
                try {
                    isReleased = true
                    mediaDecoder?.also {
                        if (isStartTriggered) {
                            try {
                                it.stop()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        try {
                            it.release()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    decoderInputBuffers = null
                    decoderOutputBuffers = null
                    extractor.release()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                }
            }
        }
    }

    /**
     * Fallback when release() was never called: logs the leak and frees the codec and extractor
     * without taking the lock.
     */
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    @Throws(Throwable::class)
    protected fun finalize() {
        if (!isReleased) {
            Log.e(javaClass.simpleName, "Leak of resource. You need to call release()")
            mediaDecoder?.also {
                if (isStartTriggered) {
                    try {
                        it.stop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    it.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            decoderInputBuffers = null
            decoderOutputBuffers = null
            try {
                extractor.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Microseconds, the unit dequeueInputBuffer and dequeueOutputBuffer take; each wait lasts
         * at most 1 ms.
         */
        const val DECODER_INPUT_TIMEOUT = 1000L // µs
        const val DECODER_OUTPUT_TIMEOUT = 1000L // µs

        /**
         * Result codes of queueInput; only INPUT_END stops input in the decode loops.
         */
        const val INPUT_TAKEN = 1
        const val INPUT_END = 0
        const val INPUT_EVENT = 2
        const val INPUT_TIMEOUT = 3
        /**
         * Consecutive input timeouts tolerated before the codec is restarted, about 101 input
         * waits of 1 ms each plus the output waits.
         */
        const val MAX_TIMEOUT_RETRY = 100

        /**
         * Same text as the sentinel initDecoder compares against.
         */
        const val MIME_TYPE_DECODER = "[MIME_TYPE_DECODER]"
    }

    private enum class SOURCE_TYPE {
        RESOURCE, ASSET, URI, NONE
    }

    /**
     * Extends IllegalAccessException, so the IllegalStateException handlers in this class do not
     * catch it.
     */
    class InvalidVideoSource : IllegalAccessException("Not a valid video source")
}
