package ly.img.android.pesdk.utils

import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.audio.NativeAudioDecoder

/**
 * The sound of an [AudioSource] as 16 bit samples at any sample rate and channel count. Reading on
 * from the last position decodes on; reading elsewhere seeks. Times after the end read as silence.
 */
class PCMAudioData(val source: AudioSource) {
  private var decoder: NativeAudioDecoder? = null
  private var decoderFailed = false

  // The last decoded buffer, interleaved, and the time span it covers.
  private var chunk = ShortArray(0)
  private var chunkStartUs = 0L
  private var chunkEndUs = 0L
  private var chunkRate = 44100
  private var chunkChannels = 1
  // Decoding has run on without a seek from here.
  private var coveredFromUs = 0L
  // Start of the first buffer decoded since the last seek; earlier times there are silence.
  private var firstChunkStartUs = 0L
  private var ended = false

  /**
   * Fills [buffer] with interleaved samples of [channelCount] channels at [sampleRate], starting at
   * [startInNano]; returns the time right after the last sample.
   */
  @Synchronized
  fun readData(buffer: ShortArray, startInNano: Long, sampleRate: Int, channelCount: Int): Long {
    val frames = buffer.size / channelCount
    for (frame in 0 until frames) {
      val index = frameIndexAt((startInNano + frame * NANOS_PER_SECOND / sampleRate) / 1000L)
      for (channel in 0 until channelCount) {
        buffer[frame * channelCount + channel] = if (index < 0) 0 else sampleAt(index, channel, channelCount)
      }
    }
    return startInNano + frames * NANOS_PER_SECOND / sampleRate
  }

  /** Fewer output channels than decoded ones mix the rest into the last one; more repeat the last. */
  private fun sampleAt(frameIndex: Int, channel: Int, channelCount: Int): Short {
    val base = frameIndex * chunkChannels
    if (channel < channelCount - 1 || channelCount >= chunkChannels) {
      return chunk[base + channel.coerceAtMost(chunkChannels - 1)]
    }
    var sum = 0
    for (source in channel until chunkChannels) sum += chunk[base + source]
    return (sum / (chunkChannels - channel)).toShort()
  }

  private fun frameIndexAt(timeUs: Long): Int {
    val decoder = openDecoder() ?: return -1
    if (ended && timeUs >= chunkEndUs && timeUs >= coveredFromUs) return -1
    if (timeUs < coveredFromUs || (timeUs < chunkStartUs && timeUs >= firstChunkStartUs) || timeUs > chunkEndUs + SEEK_DISTANCE_US) {
      decoder.seekTo(timeUs)
      coveredFromUs = timeUs
      firstChunkStartUs = timeUs
      chunk = ShortArray(0)
      chunkStartUs = timeUs
      chunkEndUs = timeUs
      ended = false
    }
    while (timeUs >= chunkEndUs) {
      if (!decodeNextChunk(decoder)) {
        ended = true
        return -1
      }
    }
    if (timeUs < chunkStartUs) return -1
    return ((timeUs - chunkStartUs) * chunkRate / 1_000_000L).toInt().coerceAtMost(chunk.size / chunkChannels - 1)
  }

  private fun decodeNextChunk(decoder: NativeAudioDecoder): Boolean {
    var decoded = false
    var tries = 0
    while (!decoded && tries++ < MAX_EMPTY_PULLS) {
      val more = decoder.pullNextRawData { info, data ->
        val format = decoder.outputFormat
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) chunkRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) chunkChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
        // A buffer without a later time stamp than the one before goes on where that one ended.
        chunkStartUs = if (chunk.isNotEmpty() && info.presentationTimeUs <= chunkStartUs) chunkEndUs else info.presentationTimeUs
        if (chunk.isEmpty()) firstChunkStartUs = chunkStartUs
        chunk = ShortArray(data.size / 2).also { ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        chunkEndUs = chunkStartUs + (chunk.size / chunkChannels) * 1_000_000L / chunkRate
        decoded = chunk.size >= chunkChannels
      }
      if (!more) break
    }
    return decoded
  }

  private fun openDecoder(): NativeAudioDecoder? {
    if (decoder == null && !decoderFailed) {
      decoder = try {
        NativeAudioDecoder(source)
      } catch (e: IOException) {
        e.printStackTrace()
        decoderFailed = true
        null
      }
    }
    return decoder
  }

  /** Frees the decoder; reading again opens a new one. */
  @Synchronized
  fun release() {
    decoder?.release()
    decoder = null
    chunk = ShortArray(0)
    chunkStartUs = 0L
    chunkEndUs = 0L
    coveredFromUs = 0L
    ended = false
  }

  companion object {
    private const val NANOS_PER_SECOND = 1_000_000_000L
    // Reading further ahead than this seeks instead of decoding through.
    private const val SEEK_DISTANCE_US = 1_000_000L
    private const val MAX_EMPTY_PULLS = 500
  }
}
