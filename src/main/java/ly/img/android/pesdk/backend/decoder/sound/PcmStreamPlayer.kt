package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.abs

/**
 * Plays the audio a subclass renders (interleaved stereo, 16 bit, [SAMPLE_RATE]) through an
 * [AudioTrack] on its own thread, a little ahead of [clockInNano]; a clock that jumps away is followed.
 */
abstract class PcmStreamPlayer {
  @Volatile
  var isPlaying = false
    private set

  private var thread: Thread? = null
  private var pausedByApp = false

  @Volatile
  private var resync = false

  /** The time of the next chunk to render. */
  @Volatile
  protected var positionInNano = 0L

  @Volatile
  private var clockStartPosition = 0L
  @Volatile
  private var clockStartWall = 0L

  /** Fills [buffer] with the audio from [timeInNano] on; returns the time to go on with (smaller to loop). */
  protected abstract fun render(buffer: ShortArray, timeInNano: Long): Long

  /** Where playback should be now; by default the time played since [play] from the position then. */
  protected open fun clockInNano(): Long = clockStartPosition + (System.nanoTime() - clockStartWall)

  @Synchronized
  fun play() {
    if (isPlaying) return
    isPlaying = true
    restartClock(positionInNano)
    resync = true
    thread = Thread(::playLoop, "AudioPlayer").apply {
      isDaemon = true
      start()
    }
  }

  /** Stops the sound and keeps the position. */
  @Synchronized
  fun pause() {
    isPlaying = false
    thread?.join(JOIN_TIMEOUT_MS)
    thread = null
  }

  /** Stops the sound and goes back to the start. */
  @Synchronized
  open fun stop() {
    pause()
    pausedByApp = false
    positionInNano = 0L
  }

  /** The app goes to the background: playing pauses until [onAppResume]. */
  @Synchronized
  fun onAppPause() {
    if (isPlaying) {
      pause()
      pausedByApp = true
    }
  }

  @Synchronized
  fun onAppResume() {
    if (pausedByApp) {
      pausedByApp = false
      play()
    }
  }

  /** Drops the audio already queued, so that a change of the rendered sound is heard at once. */
  protected fun requestResync() {
    resync = true
  }

  private fun restartClock(position: Long) {
    clockStartPosition = position
    clockStartWall = System.nanoTime()
  }

  private fun playLoop() {
    val track = try {
      createTrack()
    } catch (e: Exception) {
      e.printStackTrace()
      isPlaying = false
      return
    }
    val buffer = ShortArray(CHUNK_FRAMES * CHANNELS)
    try {
      track.play()
      while (isPlaying) {
        val clock = clockInNano()
        if (resync || abs(positionInNano - clock) > RESYNC_DISTANCE_NANO) {
          resync = false
          positionInNano = clock
          track.pause()
          track.flush()
          track.play()
        }
        if (positionInNano - clock > MAX_LEAD_NANO) {
          Thread.sleep(WAIT_MS)
          continue
        }
        val next = render(buffer, positionInNano)
        track.write(buffer, 0, buffer.size)
        if (next < positionInNano) restartClock(next)
        positionInNano = next
      }
    } catch (e: Exception) {
      e.printStackTrace()
      isPlaying = false
    } finally {
      track.release()
    }
  }

  private fun createTrack(): AudioTrack {
    val minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    return AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .build()
      )
      .setBufferSizeInBytes(maxOf(minBufferSize, CHUNK_FRAMES * CHANNELS * 2 * 4))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
  }

  companion object {
    const val SAMPLE_RATE = 44100
    const val CHANNELS = 2
    // 20 ms of sound per chunk.
    private const val CHUNK_FRAMES = SAMPLE_RATE / 50
    private const val MAX_LEAD_NANO = 100_000_000L
    private const val RESYNC_DISTANCE_NANO = 300_000_000L
    private const val WAIT_MS = 5L
    private const val JOIN_TIMEOUT_MS = 1000L
  }
}
