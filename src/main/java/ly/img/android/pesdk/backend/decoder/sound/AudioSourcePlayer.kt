package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.utils.PCMAudioData

/** Plays one [AudioSource] in a loop, e.g. to preview a track before it is chosen. */
class AudioSourcePlayer : PcmStreamPlayer() {
  private var source: AudioSource? = null
  @Volatile
  private var pcmData: PCMAudioData? = null
  @Volatile
  private var durationInNano = 0L

  /** Plays [source] from its start; null stops playing. */
  @Synchronized
  fun setAudioSource(source: AudioSource?) {
    if (source == this.source) return
    stop()
    pcmData?.release()
    this.source = source
    pcmData = source?.let { PCMAudioData(it) }
    durationInNano = source?.fetchFormatInfo()?.durationInNanoseconds ?: 0L
    if (source != null) play()
  }

  override fun render(buffer: ShortArray, timeInNano: Long): Long {
    val pcmData = pcmData
    if (pcmData == null) {
      buffer.fill(0)
      return timeInNano
    }
    val next = pcmData.readData(buffer, timeInNano, SAMPLE_RATE, CHANNELS)
    return if (durationInNano in 1..next) 0L else next
  }

  @Synchronized
  fun onAppStop() {
    setAudioSource(null)
  }
}
