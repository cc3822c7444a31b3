package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData

/**
 * Plays the sound of the video composition along with the video preview: the sound of the part at
 * the preview time (unless muted) mixed with the audio overlay, weighted by the overlay's audio level.
 */
class AudioSourceMixPlayer(private val stateHandler: StateHandler) : PcmStreamPlayer() {
  private val videoState = stateHandler.getStateModel(VideoState::class.java)
  private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
  private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
  private val overlaySettings = stateHandler.getStateModel(AudioOverlaySettings::class.java)

  // Used by the play thread only, and released when it was stopped.
  private val pcmData = HashMap<AudioSource, PCMAudioData>()
  private val usedSources = HashSet<AudioSource>()
  private var mix = IntArray(0)
  private var sourceBuffer = ShortArray(0)

  init {
    stateHandler.registerSettingsEventListener(this)
  }

  override fun clockInNano(): Long = videoState.previewPlayTimeInNano

  override fun render(buffer: ShortArray, timeInNano: Long): Long {
    if (mix.size != buffer.size) {
      mix = IntArray(buffer.size)
      sourceBuffer = ShortArray(buffer.size)
    }
    mix.fill(0)
    usedSources.clear()

    // Negative levels favour the video's sound, positive ones the overlay.
    val level = overlaySettings.audioLevel
    if (!trimSettings.isMuted) {
      composition.getPart(timeInNano, 0, true)?.let { part ->
        addSource(part.audioSource, part.getInternalPresentationTimeInNano(timeInNano), 1f - level.coerceAtLeast(0f))
      }
    }
    overlaySettings.audioOverlay?.audioSource?.let { overlay ->
      // The overlay starts at startInNanoseconds of the trimmed video's time.
      val overlayTime = timeInNano - trimSettings.startTimeInNanoseconds + overlaySettings.startInNanoseconds
      addSource(overlay, overlayTime, 1f + level.coerceAtMost(0f))
    }

    for (i in buffer.indices) buffer[i] = mix[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    // Decoders of sources no longer heard are freed.
    pcmData.entries.removeAll { (source, data) -> (source !in usedSources).also { if (it) data.release() } }
    return timeInNano + buffer.size / CHANNELS * NANOS_PER_SECOND / SAMPLE_RATE
  }

  private fun addSource(source: AudioSource, timeInNano: Long, gain: Float) {
    if (timeInNano < 0 || gain <= 0f) return
    usedSources.add(source)
    pcmData.getOrPut(source) { PCMAudioData(source) }.readData(sourceBuffer, timeInNano, SAMPLE_RATE, CHANNELS)
    for (i in mix.indices) mix[i] += (sourceBuffer[i] * gain).toInt()
  }

  @Synchronized
  override fun stop() {
    super.stop()
    pcmData.values.forEach { it.release() }
    pcmData.clear()
  }

  fun release() {
    stop()
    stateHandler.unregisterSettingsEventListener(this)
  }

  fun onAppStop() {
    stop()
  }

  fun onMuteChange() {
    requestResync()
  }

  companion object {
    private const val NANOS_PER_SECOND = 1_000_000_000L
  }
}
