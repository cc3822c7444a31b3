/*
 * Adapts the generic TrimSlider so its handles edit the start and end time of the selected sprite
 * layer rather than the video trim. Each getter and setter lambda reads or writes the
 * SpriteLayerSettings selected in LayerListSettings and clamps values to the trimmed video range
 * from TrimSettings. When no sprite is selected, the setters change nothing and the getters fall
 * back to the trim bounds. The current-time lambdas seek through VideoState, and time labels are
 * shown relative to the trim start.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.widgets

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.clamp

open class TrimSpriteSlider @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : TrimSlider(context, attrs, defStyleAttr) {
  /**
   * Resolved on first use rather than at construction.
   */
  private val layerSettings by lazy {
    stateHandler.getStateModel(LayerListSettings::class.java)
  }

  private val trimSettings by lazy {
    stateHandler.getStateModel(TrimSettings::class.java)
  }

  private val videoState by lazy {
    stateHandler.getStateModel(VideoState::class.java)
  }

  /**
   * Re-read on each access, so it follows selection changes. It is null when nothing is selected
   * or the selection is not a sprite.
   */
  private val spriteTrimSettings get() = layerSettings.selected as? SpriteLayerSettings

  init {
    checkLimits = false

    themeReader.setDefaultValue(
        Pair(R.styleable.TrimSlider_autoZoomEnabled, false),
        Pair(R.styleable.TrimSlider_pauseWhenSeeking, true),
        Pair(R.styleable.TrimSlider_drawInsideSelectedArea, true),
        Pair(R.styleable.TrimSlider_drawOutsideSelectedArea, false)
    )

    // The visible window covers the trimmed video range.
    minVisibleTimeInNano = trimSettings.startTimeInNanoseconds
    maxVisibleTimeInNano = trimSettings.endTimeInNanoseconds

    getStartTimeInNanoseconds = {
      (spriteTrimSettings?.startTimeInNano ?: 0L) butMin (trimSettings.startTimeInNanoseconds)
    }
    // The start is shifted back by one frame minus one nanosecond and kept at least one second
    // before the current end. For example, with the end at 5 s and the trim end at 10 s, the start
    // is capped at 4 s.
    setStartTimeInNanoseconds = {
      spriteTrimSettings?.let { layer ->
        layer.startTimeInNano =
            (it - singleFrameDuration + 1).clamp(
                min = trimSettings.startTimeInNanoseconds,
                max = trimSettings.endTimeInNanoseconds butMax (endTimeInNanoseconds - 1000000000 butMin 0L)
            )
      }
    }
    // The current time comes from the preview play position.
    getCurrentTimeInNanoseconds = { videoState.previewPlayTimeInNano }

    // Clamps the time to the trim range and maps it to the selected video's global time when there
    // is one. It seeks to that point plus one frame minus one nanosecond and returns the clamped
    // local time.
    setCurrentTimeInNanoseconds = {
      val newTime = it.clamp(
          min = trimSettings.startTimeInNanoseconds, max = trimSettings.endTimeInNanoseconds
      )
      videoState.seekTimeInNano = (selectedVideo?.getGlobalPresentationTimeInNano(newTime)
        ?: newTime) + singleFrameDuration - 1

      newTime
    }

    // A negative end time means the sprite runs until the end of the trimmed video.
    getEndTimeInNanoseconds = {
      val endTime = spriteTrimSettings?.endTimeInNano ?: -1L
      if (endTime < 0) {
        trimSettings.endTimeInNanoseconds
      } else {
        // An explicit end past the trim end is capped at the trim end.
        endTime butMax trimSettings.endTimeInNanoseconds
      }
    }

    // Moves the sprite while keeping its duration. For example, with a trim of 0–10 s and a 3 s
    // duration, a requested start of 9 s becomes 7 s with the end at 10 s.
    setStartAndDuration = { startTimeInNano, duration ->
      spriteTrimSettings?.let { layer ->
        val newStart = startTimeInNano.clamp(
            min = trimSettings.startTimeInNanoseconds,
            max = trimSettings.endTimeInNanoseconds - duration
        )
        layer.startTimeInNano = newStart
        layer.endTimeInNano = newStart + duration
      }
    }

    // The end is never placed before the sprite's start or the trim start, nor after the trim end.
    setEndTimeInNanoseconds = {
      spriteTrimSettings?.let { layer ->
        layer.endTimeInNano = it.clamp(
            min = trimSettings.startTimeInNanoseconds butMin startTimeInNanoseconds,
            max = trimSettings.endTimeInNanoseconds
        )
      }
    }

    // Only a drag of the end thumb causes a seek, to one nanosecond before the sprite's end.
    onSeekDone = { draggedThumb ->
      spriteTrimSettings?.let {
        if (draggedThumb == DraggedThump.END) {
          videoState.seekTimeInNano = it.endTimeInNano - 1
        }
      }
    }
  }

  /**
   * With a trim start of 2 s, a time of 5 s is labelled as 3 s.
   */
  override fun convertTimeToText(timeInNanoseconds: Long): String {
    return super.convertTimeToText(timeInNanoseconds - trimSettings.startTimeInNanoseconds)
  }
}
