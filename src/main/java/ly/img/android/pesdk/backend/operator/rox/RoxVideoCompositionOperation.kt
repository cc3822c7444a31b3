/*
 * Draws a video composition, a sequence of parts, into one framebuffer texture, either following
 * the live preview clock or stepping frame by frame for export. Two decoder textures share a
 * two-slot buffer: one shows the current part while the other preloads the following part, and the
 * slots swap roles when playback reaches the preloaded part. In export mode the presentation time
 * comes from a frame counter at the export frame rate rather than from the preview. The open event
 * methods change that counter, the reload flag and the audio player, then mark the operation dirty
 * so that doOperation renders again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.roundToNextStep
import kotlin.concurrent.withLock

open class RoxVideoCompositionOperation : RoxGlOperation() {
  private var oldPresentationTimeInNano: Long = 0
  /**
   * Number of export frames already requested; onVideoExportRequestNextFrame turns it into the
   * next export time.
   */
  private var exportedFrames: Int = 0
  /**
   * Export time relative to the trim start; internalPresentationTimeInNano adds the trim start to
   * get source time.
   */
  private var nextExportPresentationTimeInNanoseconds: Long = 0

  /**
   * Parts last bound to the current and preloading textures, compared so that a texture is only
   * rebound when its part changes.
   */
  private var currentVideo: CompositionPart? = null
  private var nextVideo: CompositionPart? = null

  /**
   * Makes the ready notifications in doOperation fire once per loaded source; sourceChanged
   * re-arms it.
   */
  private var firstVideoFrameIsAvailable = false
  /**
   * Set once doOperation has found videos; the event handlers below do nothing while it is false.
   */
  private var compositionLoaded = false

  private val loadState by stateHandlerResolve<LoadState>()
  private val videoState by stateHandlerResolve<VideoState>()
  private val trimSettings by stateHandlerResolve<TrimSettings>()
  private val editorShowState by stateHandlerResolve<EditorShowState>()
  private val editorSaveState by stateHandlerResolve<EditorSaveState>()

  private val videoComposition by stateHandlerResolve<VideoCompositionSettings>()
  private val editorSaveSettings by stateHandlerResolve<SaveSettings>()

  /**
   * Created only through updateAudioState and released by forceDestroy on release or when no audio
   * should play.
   */
  private val audioSourceMixPlayer = SingletonReference(
      destroyer = { it.release() },
      constructor = { AudioSourceMixPlayer(stateHandler) }
  )

  /**
   * Forces the export path to rebind the decoder source even when the part is unchanged, as after
   * a GL release or an export restart.
   */
  var exportNeedSourceReload = true

  private val resultTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture() }

  /**
   * Assigning source forwards the part's video source to the decoder; assigning null clears the
   * field but leaves the decoder's source as it was.
   */
  inner class VideoPartTexture : GlVideoTexture() {
    var source: CompositionPart? = null
      set(value) {
        field = value
        value?.let {
          setSource(it.videoSource)
        }
      }

    init {
      setBehave(GLES20.GL_LINEAR)
    }
  }


  private val videoTextureBuffer: Array<VideoPartTexture> by SetupInit {
    Array(2) { VideoPartTexture() }
  }


  private val videos get() = videoComposition.videos

  private val isInExportMode get() = editorSaveState.isInExportMode
  /**
   * With a single part selected, times are relative to that part, so the offset is 0 instead of
   * the trim start.
   */
  private val minStartTimeInNano get() = if (videoState.selectedPart == null) trimSettings.startTimeInNanoseconds else 0L

  override fun glSetup(): Boolean {
    val glSetup = super.glSetup()

    // Export resumes from the current frame time, and the counter is set to that time's frame
    // index at the export rate.
    nextExportPresentationTimeInNanoseconds = videoState.framePresentationTimeInNano
    exportedFrames = VideoSource.durationInNanoToFrame(nextExportPresentationTimeInNanoseconds, exportFrameRate)
    videoState.setHasNextFrame(true)

    updateAudioState(true)
    return glSetup
  }

  override fun onOperatorReleased() {
    // Without a finished GL setup there are no decoders or player to release.
    if (needSetup) return
    audioSourceMixPlayer.forceDestroy()
    currentTexture.decoderRelease()
    nextTexture.decoderRelease()
  }

  override fun onRelease() {
    super.onRelease()
    audioSourceMixPlayer.forceDestroy()
    currentTexture.releaseGlContext()
    nextTexture.releaseGlContext()
    exportNeedSourceReload = true
  }

  private var currentTextureIndex: Int = 0
    set(value) {
      // Masking keeps the index at 0 or 1 (2 becomes 0, 3 becomes 1); it is -1 while there are no
      // videos, and doOperation returns before touching textures in that case.
      field = if (videos.isEmpty()) -1 else value and 1
    }

  private var currentTexture: VideoPartTexture
    get() = videoTextureBuffer[currentTextureIndex]
    set(value) {
      videoTextureBuffer[currentTextureIndex] = value
    }

  /**
   * The slot opposite the current one: index 0 gives 1, index 1 gives 0.
   */
  private var nextTexture: VideoPartTexture
    get() = videoTextureBuffer[(currentTextureIndex + 1) and 1]
    set(value) {
      videoTextureBuffer[(currentTextureIndex + 1) and 1] = value
    }

  /**
   * If the other slot already preloaded this part, the index flips so that decoder becomes current
   * without reloading; otherwise the part is loaded into the current slot.
   */
  private fun setActiveTexture(videoSource: CompositionPart) {
    if (currentTexture.source != videoSource && nextTexture.source == videoSource) {
      currentTextureIndex += 1
    }

    if (currentTexture.source != videoSource) {
      currentTexture.source = videoSource
    }
  }

  fun sourceChanged() {
    firstVideoFrameIsAvailable = false
  }

  private val internalPresentationTimeInNano: Long
    get() = if (isInExportMode)
      nextExportPresentationTimeInNanoseconds + trimSettings.startTimeInNanoseconds
    else
      videoState.previewPlayTimeInNano

  // Configured export frame rate, falls back to the source frame rate (or 60) when unset.
  private val exportFrameRate: Double
    get() = (editorSaveSettings as? VideoEditorSaveSettings)
        ?.let {
          ((it.exportFrameRate.takeIf { it != -1 })
              ?: loadState.videoSource?.fetchFormatInfo()?.frameRate
              ?: 60.0).toDouble()
        }
        ?: 1.0

  override val estimatedMemoryConsumptionFactor = 1f
  override fun doOperation(requested: Requested): GlTexture? {
    if (videos.isEmpty()) {
      compositionLoaded = false
      return null
    }

    // Reports readiness once, on the first pass where the current decoder has loaded.
    if (!firstVideoFrameIsAvailable && currentTexture.videoIsLoaded) {
      firstVideoFrameIsAvailable = true
      videoState.notifyVideoIsReadyToPlay()
      loadState.notifySourcePreloaded()
    }

    if (requested.isPreviewMode) {
      compositionLoaded = true

      var selectedPart = videoState.selectedPart

      val realInternalPresentationTimeInNano = internalPresentationTimeInNano
      val presentationTimeInNano = realInternalPresentationTimeInNano.roundToNextStep(1000L)

      // The selected part, if any, is shown; otherwise the part at this time is looked up, and the
      // frame is skipped when none exists.
      val part = selectedPart
          ?: videoComposition
              .getPart(presentationTimeInNano, 0, true, videoState.inSeekMode)
          ?: return null

      if (selectedPart == null) {
        // selectedPart is reused as the part to preload: the lookup with 1 gives the candidate,
        // falling back to the shown part.
        selectedPart = videoComposition
            .getPart(presentationTimeInNano, 1, true, videoState.inSeekMode) ?: part
      }

      oldPresentationTimeInNano = presentationTimeInNano

      if (part != currentVideo) {
        setActiveTexture(part)
        currentVideo = part
      }

      // Preloading runs only when the candidate differs from the shown part and was not already
      // requested.
      if (part != selectedPart && selectedPart != nextVideo) {
        if (nextTexture.source != selectedPart) {
          nextTexture.source = selectedPart
        }

        nextTexture.requestNextFrame(
            selectedPart.trimStartInNano.butMin(
              selectedPart.getInternalPresentationTimeInNano(minStartTimeInNano)
            ),
            false
        )
        nextVideo = selectedPart
      }

      val time = part.getInternalPresentationTimeInNano(presentationTimeInNano)
      // Frame time reported to the UI, relative to minStartTimeInNano and snapped to a frame of
      // the export rate.
      videoState.resultFramePresentationTimeInNano = VideoSource.durationSnapToFrame(
          presentationTimeInNano - minStartTimeInNano,
          exportFrameRate
      )
      currentTexture.requestNextFrame(time, false)
    } else {
      val part = videoComposition.getPart(internalPresentationTimeInNano, 0, false, false)
      if (part != null) {
        compositionLoaded = true

        if (part != currentVideo || exportNeedSourceReload) {
          exportNeedSourceReload = false

          currentTexture.source = part
          currentVideo = part
        }

        val time = part.getInternalPresentationTimeInNano(internalPresentationTimeInNano)
        // A true result means this part's decoder has more frames; otherwise export continues only
        // if a later part exists.
        val waitForNextFame = currentTexture.waitForNextFame(time - 1)

        if (waitForNextFame) {
          videoState.setHasNextFrame(true)
        } else {
          videoState.setHasNextFrame(!part.isLast)
        }

        // Export frames are stamped with their time relative to the trim start.
        videoState.resultFramePresentationTimeInNano = nextExportPresentationTimeInNanoseconds
      } else {
        // No part at this time means the composition's end, so export stops.
        videoState.setHasNextFrame(false)
      }
    }

    resultTexture.changeSize(requested.width, requested.height)
    // Until the preview decoder has a frame, only a record pass is run instead of copying an
    // unloaded texture; stopRecord sits in finally so it runs even if startRecord throws.
    if (requested.isPreviewMode && !currentTexture.videoIsLoaded) {
      try {
        resultTexture.startRecord(true, 0)
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        resultTexture.stopRecord()
      }
    } else {
      val region = MultiRect.obtain(requested.region)
      Transformation.obtain().let {
        // The video size is swapped for rotations that are not multiples of 180, so 1920x1080 at
        // 90 degrees is fitted as 1080x1920 inside the source size.
        val centeredRect = MultiRect.generateCenteredRect(
            MultiRect.obtain(),
            loadState.sourceSize.width.toDouble(),
            loadState.sourceSize.height.toDouble(),
            (if ((currentTexture.rotation % 180) != 0) currentTexture.height else currentTexture.width).toDouble(),
            (if ((currentTexture.rotation % 180) != 0) currentTexture.width else currentTexture.height).toDouble(),
            false
        )
        // Maps the requested region from editor image coordinates into the centred video rectangle
        // before copying; pooled rects and the transformation are recycled.
        it.setRectToRect(editorShowState.imageRectF, centeredRect, Matrix.ScaleToFit.CENTER)
        centeredRect.recycle()
        it.mapRect(region)
        it.recycle()
      }.let {
        resultTexture.copyChunkOf(currentTexture, region, clearColor = Color.BLACK)
        region.recycle()
      }
    }
    flagAsDirty()
    // A result of 1 pixel or less in either dimension is not returned.
    return resultTexture.takeIf {
      it.width > 1 && it.height > 1
    }
  }

  private fun updateAudioState(doCreate: Boolean = false) {
    val finishingNow = editorShowState.isFinishingNow()
    val noVideoAvailable = videos.isEmpty()

    // The player is only created for interactive preview with videos and when not finishing;
    // finishing or an empty composition destroys it.
    if (doCreate && !isHeadlessRendered && !isInExportMode && !finishingNow && !noVideoAvailable) {
      audioSourceMixPlayer.create()
    } else {
      if (finishingNow || noVideoAvailable) audioSourceMixPlayer.forceDestroy()
    }

    audioSourceMixPlayer.readLock.withLock {
      audioSourceMixPlayer.getIfExists()?.let {
        if (videoState.isPlaying && !videoState.inSeekMode && !isInExportMode) {
          if (!it.isPlaying) it.play()
        } else {
          // Seeking pauses the player; other non-playing states stop it.
          if (videoState.inSeekMode) it.pause()
          else it.stop()
        }
      }
    }
  }

  open fun onAudioStateShouldChange() {
    updateAudioState()
  }

  open fun onVideoExportStarts() {
    if (!compositionLoaded) return
    // Export restarts at frame 0, which is source time trimSettings.startTimeInNanoseconds.
    exportedFrames = 0
    nextExportPresentationTimeInNanoseconds = 0
    exportNeedSourceReload = true
    flagAsDirty()
  }

  open fun onVideoExportDone() {
    if (!compositionLoaded || editorShowState.isFinishingNow()) return
    exportNeedSourceReload = false
    videoState.setHasNextFrame(true)
    flagAsDirty()
  }

  open fun onResumeEditor() {
    if (!compositionLoaded || isInExportMode) return
    // Reassigning runs the setter, which passes the source to the decoder again after the editor
    // resumes.
    currentTexture.source = currentTexture.source
    updateAudioState()
  }

  open fun onVideoExportRequestNextFrame() {
    if (!compositionLoaded) return
    // Post-increment: the first call after an export start yields frame 0's time and leaves the
    // counter at 1.
    nextExportPresentationTimeInNanoseconds = VideoSource.framesDurationInNano(exportedFrames++, exportFrameRate)
    flagAsDirty()
  }

  open fun onVideoReorder() {
    updateAudioState(true)
    if (compositionLoaded && !isInExportMode) {
      // After a reorder, the preview seeks back to the composition's start.
      videoState.seekTimeInNano = 0
    }
  }
}
