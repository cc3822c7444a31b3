/*
 * Opens the first audio track of the source and starts a decoder for its mime type.
 * pullNextSampleData hands out encoded samples, while pullNextRawData feeds at most one sample per
 * call into the codec and drains at most one output buffer. Both advance the same extractor, so a
 * sample taken by one path is skipped by the other.
 */
package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat

/**
 * Decodes the audio track of an [AudioSource] with a [MediaCodec] into 16 bit PCM.
 * Throws an [IOException] if the source has no audio track or no codec decodes it.
 */
class NativeAudioDecoder @Throws(IOException::class) constructor(source: AudioSource) : MediaDecoder {
  private val extractor: MediaExtractor
  private val format: MediaFormat
  private val codec: MediaCodec

  init {
    val (trackExtractor, trackFormat) = source.openTrack() ?: throw IOException("No audio track in ${source.videoSource}")
    extractor = trackExtractor
    format = trackFormat
    // On a failed configure or start the codec is released first, then the extractor below, so the
    // constructor leaks neither before throwing.
    codec = try {
      MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
        try {
          configure(format, null, null, 0)
          start()
        } catch (e: Exception) {
          release()
          throw e
        }
      }
    } catch (e: Exception) {
      extractor.release()
      throw IOException("No decoder for $format", e)
    }
  }

  /**
   * Declared after init so that codec is set when these are built; Kotlin runs initializers and
   * init blocks in source order.
   */
  private val inputBuffers = InputBufferCompat(codec)
  private val outputBuffers = OutputBufferCompat(codec)
  private val bufferInfo = MediaCodec.BufferInfo()
  private var inputDone = false
  private var outputDone = false

  /** The format of the decoded data: sample rate and channel count are known once data was decoded. */
  var outputFormat: MediaFormat = format
    private set

  override fun streamingFormat(): MediaFormat = format

  override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(
    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else DEFAULT_SAMPLE_SIZE
  )

  override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    val size = extractor.readSampleData(buffer, 0)
    // A negative read size means the end: size 0 is reported and end of stream is added to the
    // flags.
    info.set(0, size.coerceAtLeast(0), extractor.sampleTime, extractor.sampleFlags or if (size < 0) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
    extractor.advance()
  }

  override fun pullNextRawData(onFrameReached: (bufferInfo: MediaCodec.BufferInfo, data: ByteArray) -> Unit): Boolean {
    if (outputDone) return false
    if (!inputDone) queueInput()
    // Waits up to 10 ms; any status without a buffer, such as a timeout, returns true so the
    // caller polls again.
    val status = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
    if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      outputFormat = codec.outputFormat
    } else if (status >= 0) {
      val data = ByteArray(bufferInfo.size)
      outputBuffers.get(status)?.let {
        it.position(bufferInfo.offset)
        it.get(data)
      }
      codec.releaseOutputBuffer(status, false)
      // An end flag on a buffer with data still passes that data on; an empty final buffer is
      // dropped.
      outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
      if (data.isNotEmpty()) onFrameReached(bufferInfo, data)
    }
    return !outputDone
  }

  private fun queueInput() {
    val index = codec.dequeueInputBuffer(TIMEOUT_US)
    if (index < 0) return
    val buffer = inputBuffers.get(index) ?: return
    val size = extractor.readSampleData(buffer, 0)
    if (size >= 0) {
      codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
      extractor.advance()
    } else {
      // An empty end-of-stream buffer makes the codec emit its last output; no input is queued
      // after it.
      codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
      inputDone = true
    }
  }

  /** Continues decoding at the sync sample before [timeInUs]. */
  fun seekTo(timeInUs: Long) {
    // Flush drops queued input and pending output, and clearing both flags lets decoding run
    // again.
    extractor.seekTo(timeInUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    codec.flush()
    inputDone = false
    outputDone = false
  }

  override fun release() {
    try {
      codec.stop()
    } catch (e: IllegalStateException) {
    }
    codec.release()
    extractor.release()
  }

  companion object {
    private const val TIMEOUT_US = 10_000L
    private const val DEFAULT_SAMPLE_SIZE = 64 * 1024
  }
}
