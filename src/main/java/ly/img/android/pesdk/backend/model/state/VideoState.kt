package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ImpulseNanosecondClock

/**
 * Represents the playback state of the current video source.
 * Requested actions are dispatched as events.
 */
open class VideoState : ImglyState(), CompositionPartUpdateListener {
  object Event {
    // Declared first, since Kotlin reads constants in declaration order.
    private const val CLASS = "VideoState"

    /**
     * Dispatched when video player should start rendering
     */
    const val VIDEO_START = "$CLASS.VIDEO_START"
    /**
     * Dispatched when video player should stop rendering
     */
    const val VIDEO_STOP = "$CLASS.VIDEO_STOP"

    /**
     * Dispatched when video player should seek to [seekTimeInNano].
     */
    const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"

    /**
     * Dispatched when video player should render the next frame.
     */
    const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"

    /**
     * Dispatched when the video is ready to play.
     */
    const val VIDEO_READY = "$CLASS.VIDEO_READY"

    /**
     * Dispatched when a Seek action starts.
     */
    const val SEEK_START = "$CLASS.SEEK_START"
    /**
     * Dispatched when a Seek action has ended.
     */
    const val SEEK_STOP = "$CLASS.SEEK_STOP"

    /**
     * Dispatched when the selected composition part changes.
     */
    const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"

    /**
     * Dispatched when the result frame presentation time changes.
     */
    const val PRESENTATION_TIME = "$CLASS.PRESENTATION_TIME"
  }

  private val loadState: LoadState by stateHandlerResolve()
  private val trimSettings: TrimSettings by stateHandlerResolve()

  private val fpsTimer = ImpulseNanosecondClock()
  private var fpsTimerIsNeedInintAfterFirstLoad = true

  val previewPlayTimeInNano: Long by fpsTimer::timeInNanoseconds
  /**
   * Presentation time of the current rendered frame in the export, relative to the trim start.
   */
  var resultFramePresentationTimeInNano: Long = 0L
    set(value) {
      // The event fires only on a real change, so setting the same time again dispatches nothing.
      if (field != value) {
        field = value
        dispatchEvent(Event.PRESENTATION_TIME)
      }
    }

  /**
   * Adds the trim start to get the time in the source, e.g. 2_000_000_000 result time with a
   * 1_000_000_000 trim start gives 3_000_000_000.
   */
  val framePresentationTimeInNano: Long
    get() = resultFramePresentationTimeInNano + trimSettings.startTimeInNanoseconds

  var durationInNano: Long = -1L
    get() {
      // Lazily read the duration from the video source
      if (field == -1L) {
        // Stays -1 while no video source or format info is available, so the next read tries
        // again.
        field = loadState.videoSource?.fetchFormatInfo()?.durationInNano ?: -1L
      }
      return field
    }

  @Volatile
  var hasNextFrame = true

  private var minTimeInNano: Long = 0
  private var maxTimeInNano: Long = -1
  private fun enableTemporaryRange(minTimeInNanoseconds: Long, maxTimeInNanoseconds: Long) {
    minTimeInNano = minTimeInNanoseconds
    maxTimeInNano = maxTimeInNanoseconds
    fpsTimer.setRange(minTimeInNanoseconds, maxTimeInNanoseconds)
  }

  private fun disableTemporaryRange() {
    minTimeInNano = 0
    maxTimeInNano = -1
    fpsTimer.setRange(trimSettings.startTimeInNanoseconds,
        trimSettings.endTimeInNanoseconds)
  }

  override fun onCompositionPartTrimUpdated(part: CompositionPart) {
    val selectedPart = selectedPart ?: return
    enableTemporaryRange(selectedPart.globalStartInNano, selectedPart.globalEndInNano)
  }

  var selectedPart: CompositionPart? = null
    set(part) {
      if (field != part) {
        field?.removeListener(this)
        field = part
        if (part != null) {
          part.addListener(this)
          onCompositionPartTrimUpdated(part)
        } else {
          disableTemporaryRange()
        }
        // Resets the clock to 0 after the range changes, so preview time never keeps a position
        // from the previous selection.
        fpsTimer.update(0)
        dispatchEvent(Event.VIDEO_SELECTED)
      }
    }


  protected fun onSourceChanged() {
    // Resetting to -1 makes the next duration read fetch it from the new source.
    durationInNano = -1L
    selectedPart = null
  }

  fun notifyVideoIsReadyToPlay() {
    // Only the first ready notification resets preview time to 0; later ones keep the current
    // position.
    if (fpsTimerIsNeedInintAfterFirstLoad) {
      updatePreviewTime(0)
      fpsTimerIsNeedInintAfterFirstLoad = false
    }

    dispatchEvent(Event.VIDEO_READY)
  }

  @JvmOverloads
  fun updatePreviewTime(time: Long, playing: Boolean = isPlaying) {
    if (playing) {
      fpsTimer.start(time)
    } else {
      fpsTimer.pause(time)
    }
  }

  var isPlaying = true
    private set
  var inSeekMode = false
    private set

  var inTrimMode = false
    private set

  @JvmOverloads
  open fun startSeek(pauseVideo: Boolean = true, isTrim: Boolean = false) {
    // Reads isPlaying before stopVideo() clears it; with pauseVideo false only the clock pauses,
    // so isPlaying stays true and stopSeek() restarts the clock.
    val isPlaying = this.isPlaying
    if (isPlaying) {
      if (pauseVideo) stopVideo()
      else fpsTimer.pause()
    }
    inSeekMode = true
    inTrimMode = isTrim
    dispatchEvent(Event.SEEK_START)
  }

  open fun stopSeek() {
    inSeekMode = false
    inTrimMode = false
    val isPlaying = this.isPlaying
    // The clock restarts only if playback was not stopped, so a seek that paused the video leaves
    // it paused.
    if (isPlaying) {
      fpsTimer.start()
    }
    dispatchEvent(Event.SEEK_STOP)
  }

  open fun startVideo() {
    isPlaying = true
    fpsTimer.start()
    dispatchEvent(Event.VIDEO_START)
  }

  open fun stopVideo() {
    isPlaying = false
    fpsTimer.pause()
    dispatchEvent(Event.VIDEO_STOP)
  }

  open fun wantNextFrame() {
    dispatchEvent(Event.REQUEST_NEXT_FRAME)
  }

  /**
   * The setter runs on every assignment, so the same value still moves the clock and dispatches
   * REQUEST_SEEK again.
   */
  var seekTimeInNano: Long = -1L
    set(value) {
      field = value
      fpsTimer.update(value)
      dispatchEvent(Event.REQUEST_SEEK)
    }

  protected fun onVideoTrimLengthChanges() {
    // Only follow the trim range while no temporary range is active
    if (maxTimeInNano <= 0) {
      fpsTimer.setRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
    }
  }

  protected fun onStartExport() {
    updatePreviewTime(0)
    // Resets frame state so the export starts from the first frame.
    hasNextFrame = true
    resultFramePresentationTimeInNano = 0L
  }

  @Deprecated("Replaced by durationInNano", ReplaceWith("durationInNano"))
  val durationInNanoseconds: Long by this::durationInNano

  @Deprecated("Replaced by frameTimeInNano", ReplaceWith("frameTimeInNano"))
  val presentationTimeInNanoseconds: Long by this::framePresentationTimeInNano

  @Deprecated("Replaced by seekTimeInNanoseconds", ReplaceWith("seekTimeInNano"))
  var seekTimeInNanoseconds: Long by this::seekTimeInNano

}
