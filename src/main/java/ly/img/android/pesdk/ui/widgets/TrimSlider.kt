/*
 * Shows a video's thumbnails as a zoomable strip and lets the user drag a trim range, a playhead,
 * or the whole range. All times are nanoseconds. Screen positions come from timeViewZoom and
 * timeViewOffset, which updateFocus sets so the selection fills the strip. onTouchEvent picks a
 * DraggedThump on a checkpoint event and moves times on later events. While a drag lasts,
 * startHandleUpdateLoop reposts itself to grow the range past the edges and to update the tooltip.
 * draw requests thumbnails per frame id; onThumbnailGenerated stores the bitmaps under
 * frameMapLock, and requests the pass did not reach are closed.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.ThemeReader
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.upscaleToLog2
import ly.img.android.pesdk.ui.R as UiR
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.DoubleEvaluator
import ly.img.android.pesdk.utils.ForgettableTreeMap
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TimeUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 * Forces left-to-right layout in an init block, so screen x always grows with time and the handle
 * math never mirrors.
 */
open class TrimSlider @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0
) : ImgLyUIView(context, attrs, defStyleAttr, defStyleRes) {

  /**
   * These mutable defaults are read while each view is constructed, so changing them affects only
   * sliders created afterwards.
   */
  companion object {
    @JvmField var SHOW_TIME_IN_MIN_LABEL: Boolean = false
    @JvmField var SHOW_TIME_IN_MAX_LABEL: Boolean = false
    const val ONE_SECOND_IN_NANOSECONDS = 1000000000L
    const val HALF_SECOND_IN_NANOSECONDS = ONE_SECOND_IN_NANOSECONDS / 2
    /**
     * Width-to-height ratio of one thumbnail slot; 75/220 is about 0.34, so a 60 px tall strip
     * gets slots about 20.5 px wide.
     */
    @JvmField var TARGET_FRAME_IMAGE_ASPECT = 75f / 220f
    @JvmField var TIME_LINE_OUTSIDE_ALPHA = 0.3f
    @JvmField var TIME_LINE_THUMB_PADDING_IN_DP = 4f
    @JvmField var TIME_LINE_THUMB_WIDTH_IN_DP = 4f
    @JvmField var TIME_LINE_RANGE_CORNER_RADIUS_IN_DP = 4f
    @JvmField var TIME_LINE_RANGE_THUMB_WIDTH_IN_DP = 24f
    @JvmField var TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP = 4f
    @JvmField var TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP = 8f
    @JvmField var TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP = 20f
    @JvmField var TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP = 2f
    @JvmField var TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP = 46f
    @JvmField var ACCELERATION_OFFSET_IN_DP = 23f
    @JvmField var DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND: Boolean = false
    @JvmField var LIMIT_REACHED_COLOR_ANIMATION_TIME = 500L
    @JvmField var TIME_LINE_THUMB_COLOR_ATTR: Int = UiR.attr.imgly_thumb_handle_color
    @JvmField var TIME_LINE_RANGE_THUMB_MARK_HAS_DEFAULT_COLOR_ATTR: Int =
      UiR.attr.imgly_thumb_handle_has_default_value
    @JvmField var TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_ATTR: Int =
      UiR.attr.imgly_time_line_range_limit_reached_color
    @JvmField var TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_ATTR: Int =
      UiR.attr.imgly_thumb_handle_limit_reached_color
    @JvmField var TIME_LINE_RANGE_THUMB_COLOR_ATTR: Int = UiR.attr.imgly_time_line_range_color
    @JvmField var TIME_LINE_RANGE_THUMB_MARK_COLOR_ATTR: Int = UiR.attr.imgly_thumb_handle_color
    @JvmField var DURATION_TIME_BACKGROUND_COLOR_ATTR: Int = UiR.attr.imgly_tooltip_background_color
    @JvmField var DURATION_TIME_TEXT_COLOR_ATTR: Int = UiR.attr.imgly_text_on_image_color
    @JvmField var TIME_LINE_SELECTED_AREA_COLOR_ATTR: Int = UiR.attr.imgly_time_line_selected_area_color
  }

  /**
   * Each delegated property below gives a default and a styleable index; the init block that calls
   * load receives the view's attrs and style.
   */
  val themeReader = ThemeReader(R.styleable.TrimSlider)

  var advancedInformationMode by themeReader.bool(false, R.styleable.TrimSlider_advancedInformationMode)
  var showTimeInMinLabel by themeReader.bool(SHOW_TIME_IN_MIN_LABEL, R.styleable.TrimSlider_showTimeInMinLabel)
  var showTimeInMaxLabel by themeReader.bool(SHOW_TIME_IN_MAX_LABEL, R.styleable.TrimSlider_showTimeInMaxLabel)
  var targetFrameImageAspect by themeReader.float(TARGET_FRAME_IMAGE_ASPECT, R.styleable.TrimSlider_targetFrameImageAspect)

  var timeLineOutsideAlpha by themeReader.float(TIME_LINE_OUTSIDE_ALPHA, R.styleable.TrimSlider_timeLineOutsideAlpha)
  /**
   * Size defaults are dp constants multiplied by uiDensity, so they are in pixels; at density 2, 4
   * dp becomes 8 px.
   */
  var timeLineThumpPadding by themeReader.size(TIME_LINE_THUMB_PADDING_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineThumpPadding)
  var timeLineThumbWidth by themeReader.size(TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineThumbWidth)
  var timeLineRangeCornerRadius by themeReader.size(TIME_LINE_RANGE_CORNER_RADIUS_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeCornerRadius)
  var timeLineRangeThumbWidth by themeReader.size(TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeThumbWidth)
  var timeLineRangeBorderThickness by themeReader.size(TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeBorderThickness)
  var timeLineRangeThumbMarkWidth by themeReader.size(TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeThumbMarkWidth)
  var timeLineRangeThumbMarkHeight by themeReader.size(TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeThumbMarkHeight)
  var timeLineRangeThumbMarkThickness by themeReader.size(TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeThumbMarkThickness)
  var timeLineRangeThumbTouchOffset by themeReader.size(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity, R.styleable.TrimSlider_timeLineRangeThumbTouchOffset)
  var accelerationOffset by themeReader.size(ACCELERATION_OFFSET_IN_DP * uiDensity, R.styleable.TrimSlider_accelerationOffset)
  /**
   * Used by startHandleUpdateLoop to keep a dragged edge at least this many pixels inside the view
   * while the range grows on its own.
   */
  var rubberBandOffset by themeReader.size(uiDensity * 10f, R.styleable.TrimSlider_rubberBandOffset)

  var displayFrameInsteadOfFractionOfSecond by themeReader.bool(DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND, R.styleable.TrimSlider_displayFrameInsteadOfFractionOfSecond)

  var limitReachedColorAnimationTime by themeReader.int(LIMIT_REACHED_COLOR_ANIMATION_TIME.toInt(), R.styleable.TrimSlider_limitReachedColorAnimationTime)
  var timeLineThumbColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_THUMB_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineThumbColor
  )
  var timeLineRangeThumbHasDefaultColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_MARK_HAS_DEFAULT_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineRangeThumbHasDefaultColor
  )
  var timeLineRangeThumbLimitReachedColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineRangeThumbLimitReachedColor
  )
  var timeLineRangeThumbMarkLimitColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineRangeThumbMarkLimitColor
  )
  var timeLineRangeThumbColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineRangeThumbColor
  )
  var timeLineRangeThumbMarkColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_MARK_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineRangeThumbMarkColor
  )
  var durationTimeBackgroundColor by themeReader.int(
    ResourceUtils.getStyledColor(context, DURATION_TIME_BACKGROUND_COLOR_ATTR, null),
    R.styleable.TrimSlider_durationTimeBackgroundColor
  )
  var durationTimeTextColor by themeReader.int(
    ResourceUtils.getStyledColor(context, DURATION_TIME_TEXT_COLOR_ATTR, null),
    R.styleable.TrimSlider_durationTimeTextColor
  )
  var timeLineSelectedAreaColor by themeReader.int(
    ResourceUtils.getStyledColor(context, TIME_LINE_SELECTED_AREA_COLOR_ATTR, null),
    R.styleable.TrimSlider_timeLineSelectedAreaColor
  )

  var autoZoomEnabled by themeReader.bool(true, R.styleable.TrimSlider_autoZoomEnabled)
  var pauseWhenSeeking by themeReader.bool(true, R.styleable.TrimSlider_pauseWhenSeeking)
  var drawInsideSelectedArea by themeReader.bool(false, R.styleable.TrimSlider_drawInsideSelectedArea)
  var drawOutsideSelectedArea by themeReader.bool(true, R.styleable.TrimSlider_drawOutsideSelectedArea)
  var interpolateIndicatorColor by themeReader.bool(true, R.styleable.TrimSlider_interpolateIndicatorColor)

  /**
   * Sits after every themeReader-delegated property and before the paints below, so the paints are
   * built from the loaded values.
   */
  init {
    themeReader.load(context, attrs, defStyleAttr, defStyleRes)
  }

  /**
   * Lower bound of the visible time window; it shifts every time-to-screen conversion and narrows
   * maxVisibleDurationInNano.
   */
  var minVisibleTimeInNano = 0L
  var maxVisibleTimeInNano: Long = Long.MAX_VALUE
    set(value) {
      // Zero or a negative value means no upper bound, so maxVisibleDurationInNano falls back to
      // the full video duration.
      field = if (value <= 0) Long.MAX_VALUE else value
    }

  /**
   * These four states are resolved through stateHandlerResolve; the default time getters and
   * setters fall back to them when no part is selected.
   */
  private val videoComposition: VideoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()
  private val trimSettings: TrimSettings by stateHandlerResolve<TrimSettings>()
  private val videoState: VideoState by stateHandlerResolve<VideoState>()
  private val loadState: LoadState by stateHandlerResolve<LoadState>()

  /**
   * Fair read/write lock over frameThumbnails: onThumbnailGenerated writes, getFrame and
   * updateVideoList read or prune.
   */
  private val frameMapLock = ReentrantReadWriteLock(true)
  /**
   * One map per VideoSource from presentation time to a decoded thumbnail, so composition parts
   * sharing a source share bitmaps.
   */
  private val frameThumbnails =
    HashMap<VideoSource, ForgettableTreeMap<Long, Bitmap>>()

  /**
   * The left and right edge strips handed to systemGestureExclusionRects in onLayout; the list is
   * reused on each layout.
   */
  private val exclusionRects = listOf(Rect(), Rect())
  var controlsEnabled = true
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Computed once, on first use, from the load state's frame rate, falling back to 60 fps (about
   * 16,666,666 ns per frame); later source changes do not update it.
   */
  protected val singleFrameDuration: Long by lazy {
    VideoSource.framesDurationInNano(1, loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60.0)
  }

  /**
   * Pending thumbnail requests keyed by frame id, guarded by thumbnailRequestsLock; closing a
   * handle cancels interest in that frame.
   */
  private val thumbnailRequests = mutableMapOf<Int, Closeable>()
  private val thumbnailRequestsLock = ReentrantLock()

  private var thumbnailGenerator: VideoThumbnailGenerator? = null
  /**
   * The request payload carries the frame id that getFrame passed in. The first result for a
   * source creates its map with argument 1000. Removing the request afterwards lets getFrame treat
   * the frame as cached instead of pending, and postInvalidate asks for a redraw without posting
   * by hand.
   */
  private val onThumbnailGenerated: (VideoThumbnailGenerator.FrameRequest) -> Unit = {
    frameMapLock.write {
      val requestId = it.payload.toInt()
      val videoSource = it.videoSource
      val frameThumbnail = frameThumbnails[videoSource] ?: let {
        ForgettableTreeMap<Long, Bitmap>(1000).also { tMap ->
          frameThumbnails[videoSource] = tMap
        }
      }
      frameThumbnail[it.timeInNanoseconds] = it.result

      thumbnailRequestsLock.withLock {
        thumbnailRequests.remove(requestId)
      }
    }
    postInvalidate()
  }

  /**
   * Multiplies the strip width: at 1 the span shows maxVisibleDurationInNano, at 5 it shows a
   * fifth of it. updateFocus animates it by the name "timeViewZoom", so the public setter must
   * keep that name.
   */
  var timeViewZoom = 1f
    set(value) {
      field = value
      invalidate()
    }

  /**
   * When false, the minimal and maximal trim length checks in startHandleUpdateLoop are skipped,
   * and so are their tooltips.
   */
  var checkLimits = true

  init {
    layoutDirection = View.LAYOUT_DIRECTION_LTR
  }

  /**
   * Cleared as soon as either the start or the end setter lambda is replaced; setStartAndDuration
   * then goes through those setters instead of TrimSettings.
   */
  private var hasDefaultSetter: Boolean = true

  // region Paints
    private val frameThumbnailPaint = Paint().also {
      it.isAntiAlias = true
      it.style = Paint.Style.FILL
    }

    /**
     * DST_IN with opaque-white RGB keeps the pixels and scales their alpha, so an alpha of 0.3
     * becomes 77 of 255 and frames outside the range show at about 30 %. The value is taken once,
     * when the paint is built.
     */
    private val outSideAlphaCleanPaint = Paint().also { paint ->
      paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
      val alpha = (timeLineOutsideAlpha * 255).roundToInt()
      paint.color = (alpha shl 24) or (255 shl 16) or (255 shl 8) or 255
    }

    /**
     * DST_OVER paints behind what is already in the layer, so this colour shows only where the
     * layer is still transparent after the border is cut out.
     */
    private var timeLineSelectedAreaOverlayPaint = Paint().also { paint ->
      paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
      paint.color = timeLineSelectedAreaColor
      paint.style = Paint.Style.FILL
    }

    private var timeLineBoundsPaint = Paint().also { paint ->
      paint.isAntiAlias = true
      paint.color = timeLineRangeThumbColor
      paint.style = Paint.Style.FILL
    }

    /**
     * The stroke width also sets the inset that drawRangeMarker uses to keep both lines inside the
     * mark rect.
     */
    private var timeLineRangeThumbMarkPaint = Paint().also {
      it.isAntiAlias = true
      it.strokeWidth = timeLineRangeThumbMarkThickness
      it.color = timeLineRangeThumbMarkColor
    }

    private var durationTimeBackgroundPaint = Paint().also {
      it.isAntiAlias = true
      it.strokeWidth = timeLineRangeThumbMarkThickness
      it.color = durationTimeBackgroundColor
      it.style = Paint.Style.FILL
    }

    private var durationTimeTextPaint = Paint().also {
      it.isAntiAlias = true
      it.strokeWidth = timeLineRangeThumbMarkThickness
      it.color = durationTimeTextColor
    }

    /**
     * DST_OUT erases where it paints; draw uses it to punch the selection out of the filled
     * border, leaving a frame around the range.
     */
    private var cutOutPaint = Paint().also {
      it.isAntiAlias = true

      it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    private val timeLineThumpPaint = Paint().also {
      it.isAntiAlias = true
      it.color = timeLineThumbColor
    }
    // endregion

  var getStartTimeInNanoseconds: () -> Long = {
    selectedVideo?.trimStartInNano ?: trimSettings.startTimeInNanoseconds
  }
  /**
   * The default clamps the start to between 0 and the end minus 0.5 s for a part, or minus 1 s for
   * the global trim. butMin(0) keeps that upper bound non-negative. Example: end 3 s and a
   * requested 5 s give a start of 2 s. Assigning a new lambda clears hasDefaultSetter.
   */
  var setStartTimeInNanoseconds: (time: Long) -> Unit = {
    selectedVideo?.let { selectedVideo ->
      selectedVideo.trimStartInNano = it.clamp(
        0L,
        (selectedVideo.trimEndInNano - 500_000_000L).butMin(0L)
      )
    } ?: run {
      // run, not let, so that `it` is the new time (let's `it` would be this view).
      trimSettings.startTimeInNanoseconds = it.clamp(
        0L,
        (endTimeInNanoseconds - 1_000_000_000L).butMin(0L)
      )
    }
  }
    set(value) {
      hasDefaultSetter = false
      field = value
    }

  /**
   * Default: turns the global preview time into the selected part's own time, then never returns
   * less than the start, so the playhead cannot sit left of the range.
   */
  var getCurrentTimeInNanoseconds: () -> Long = {
    val vidoeTime = selectedVideo?.getInternalPresentationTimeInNano(
      videoState.previewPlayTimeInNano
    )

    (vidoeTime ?: videoState.previewPlayTimeInNano).butMin(startTimeInNanoseconds)
  }
  /**
   * Default: clamps to the trim range, turns the result into global time, and seeks one frame
   * minus 1 ns later. At 60 fps a value of 1 s seeks to 1,016,666,665 ns. It returns the clamped
   * local value, which currentTimeInNanoseconds stores.
   */
  var setCurrentTimeInNanoseconds: (time: Long) -> Long = {
    val value = it.clamp(startTimeInNanoseconds, endTimeInNanoseconds)
    val globalValue = selectedVideo?.getGlobalPresentationTimeInNano(value) ?: value
    videoState.seekTimeInNano = globalValue + singleFrameDuration - 1
    value
  }

  /**
   * A negative stored end is treated as untrimmed and reads as the whole duration.
   */
  var getEndTimeInNanoseconds: () -> Long = {
    val value = selectedVideo?.trimEndInNano ?: trimSettings.endTimeInNanoseconds
    if (value < 0) videoDurationInNanoseconds else value
  }

  /**
   * The lower bound is the start plus 0.5 s for a part, or plus 1 s globally, capped at the
   * duration so it never passes the upper bound. For a 0.8 s video the global lower bound becomes
   * 0.8 s. A part's upper bound is its own duration.
   */
  var setEndTimeInNanoseconds: (time: Long) -> Unit = {
    selectedVideo?.let { selectedVideo ->
      selectedVideo.trimEndInNano = it.clamp(
        (selectedVideo.trimStartInNano + 500_000_000L).butMax(videoDurationInNanoseconds),
        selectedVideo.durationInNano
      )
    } ?: run {
      // run, not let, so that `it` is the new time (let's `it` would be this view).
      trimSettings.endTimeInNanoseconds = it.clamp(
        (startTimeInNanoseconds + 1_000_000_000L).butMax(videoDurationInNanoseconds),
        videoDurationInNanoseconds
      )
    }
  }
    set(value) {
      hasDefaultSetter = false
      field = value
    }

  init {
    // Without this, draw may be skipped by the base view, and nothing in this class would render.
    setWillNotDraw(false)
  }

  /**
   * Copies the text paint once, on first use, so later changes to durationTimeTextPaint do not
   * reach the duration label.
   */
  protected val drawableFont: DrawableFont by lazy {
    DrawableFont(Typeface.DEFAULT).also {
      it.paint.set(durationTimeTextPaint)
    }
  }

  /**
   * Called on release with the thump that was dragged, after videoState.stopSeek.
   */
  var onSeekDone: (DraggedThump) -> Unit = {}

  /**
   * With a selected part or custom setters, the start is pulled left so start plus duration fits
   * the video: in a 10 s video, start 8 s with 3 s becomes 7 s to 10 s. Otherwise
   * TrimSettings.setStartAndDuration gets the new start and the field dragTrimDuration.
   */
  var setStartAndDuration: (newStart: Long, duration: Long) -> Unit = { newStart, duration ->
    if (selectedVideo != null || !hasDefaultSetter) {
      val start = newStart.butMax(videoDurationInNanoseconds - duration)
      startTimeInNanoseconds = start
      endTimeInNanoseconds = start + duration
    } else {
      trimSettings.setStartAndDuration(
        newStart,
        dragTrimDuration,
        TimeUnit.NANOSECONDS
      )
    }
  }

  /**
   * Reused by every draw pass to avoid allocation; it ends each pass holding the pending request
   * ids that no drawn tile asked for.
   */
  private val cancelRequest = ArrayList<Int>(10_000)

  /**
   * Time pushed past the left edge of the strip, on top of minVisibleTimeInNano; each change
   * redraws.
   */
  private var timeViewOffset: Long = 0L
    set(value) {
      field = value
      invalidate()
    }

  /**
   * When set, edits go to this part's trim instead of the global TrimSettings, and thumbnails come
   * only from its source.
   */
  var selectedVideo: CompositionPart? = null
    set(value) {
      field = value
      invalidate()
    }

  /**
   * True when nothing is trimmed within view: the start is at or before 0 and the range covers the
   * visible duration. For a 10 s video with no window, 0 to 10 s gives true and 0 to 9 s gives
   * false.
   */
  val hasDefaultValues: Boolean
    get() {
      val start = getStartTimeInNanoseconds()
      val end = getEndTimeInNanoseconds()
      return start <= 0 && end - start >= maxVisibleDurationInNano
    }

  open var startTimeInNanoseconds: Long
    get() = getStartTimeInNanoseconds()
    set(value) {
      setStartTimeInNanoseconds(value)
      invalidate()
    }

  /**
   * While the playhead is dragged, this returns the value last stored by the setter rather than
   * re-reading the video state, so the drawn playhead follows the finger.
   */
  open var currentTimeInNanoseconds: Long = 0L
    get() = if (currentDraggingThump == DraggedThump.TIME) {
      field
    } else {
      getCurrentTimeInNanoseconds()
    }
    set(value) {
      field = setCurrentTimeInNanoseconds(value)
      invalidate()
    }

  protected val videoDurationInNanoseconds: Long get() = selectedVideo?.durationInNano ?: videoState.durationInNano
  /**
   * The smaller of the video duration and the visible window; it is the time that zoom 1 maps onto
   * spanWidth.
   */
  protected val maxVisibleDurationInNano: Long get() = videoDurationInNanoseconds.butMax(maxVisibleTimeInNano - minVisibleTimeInNano)

  open var endTimeInNanoseconds: Long
    get() = getEndTimeInNanoseconds()
    set(value) {
      setEndTimeInNanoseconds(value)
      invalidate()
    }

  private val trimDurationInNanoseconds: Long
    get() = endTimeInNanoseconds - startTimeInNanoseconds

  /**
   * Only redraws; the time itself is read from the state each time it is needed.
   */
  protected fun onUpdateCurrentTime() {
    invalidate()
  }

  /**
   * With no part selected, thumbnail maps for sources no longer in the composition are dropped.
   * Either way, the view then animates to the current range.
   */
  protected fun updateVideoList() {
    if (selectedVideo == null) {
      frameMapLock.write {
        val orphane = frameThumbnails.keys.toMutableList()

        videoComposition.videos.forEach {
          orphane.remove(it.videoSource)
        }

        orphane.forEach {
          frameThumbnails.remove(it)
        }
      }
    }
    updateFocus(true)
  }

  /**
   * Counts the view as attached once it has a parent, and snaps the zoom to the range without
   * animation, since positions depend on the width.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (parent != null) {
      isAttached = true
    }
    updateFocus(false)
  }

  /**
   * Takes a generator only if none is held; onDetachedFromUI releases it, so acquire and release
   * stay paired.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (thumbnailGenerator == null) {
      thumbnailGenerator = VideoThumbnailGenerator.acquire()
    }
    post {
      requestLayout()
    }
  }

  /**
   * Releases the generator and closes every pending request under its lock before the base class
   * detaches, so no callback keeps old frames alive for this view.
   */
  override fun onDetachedFromUI(stateHandler: StateHandler) {
    isAttached = false
    thumbnailGenerator?.release()
    thumbnailGenerator = null
    thumbnailRequestsLock.withLock {
      thumbnailRequests.forEach {
        it.value.close()
      }
      thumbnailRequests.clear()
    }
    super.onDetachedFromUI(stateHandler)
  }

  /**
   * Touch handling and thumbnail drawing are skipped until the duration is more than 1 ns.
   */
  private fun isVideoLoaded(): Boolean {
    return videoDurationInNanoseconds > 1
  }

  private val spanWidth: Int get() = width - paddingRight - paddingLeft

  /**
   * Turns a pixel distance into time at the current zoom: with 10 s visible, a 1000 px span and
   * zoom 2, 100 px is 0.5 s.
   */
  private fun convertDisplayDistanceInTime(x: Float): Long {
    return (x * maxVisibleDurationInNano / (spanWidth * timeViewZoom)).roundToLong()
  }

  /**
   * Inverse of convertTimeToScreenPos. With paddingLeft 20, a 1000 px span, zoom 1, 10 s visible
   * and no offset, x 520 is 5 s. applyLimitation clamps the distance to between 0 and the
   * duration; draw turns it off to place tiles beyond either end.
   */
  private fun convertPosToTime(x: Float, applyLimitation: Boolean = true): Long {
    val base = minVisibleTimeInNano + timeViewOffset
    val distance = ((x - paddingLeft) * maxVisibleDurationInNano / (spanWidth * timeViewZoom)).roundToLong()
    return base + if (applyLimitation) MathUtils.clamp(distance, 0L, videoDurationInNanoseconds) else distance
  }

  /**
   * butMin(1.0) keeps the divisor at least 1 ns while no duration is known. Same setup as above: 5
   * s maps to 20 + 1000 * 5 / 10 = 520.
   */
  private fun convertTimeToScreenPos(timeInNanoseconds: Long): Float {
    return (paddingLeft + spanWidth * timeViewZoom *
      (timeInNanoseconds - timeViewOffset - minVisibleTimeInNano) / maxVisibleDurationInNano.toDouble().butMin(1.0)).toFloat()
  }

  /**
   * Covers the whole view including padding; like every obtain helper here, the caller hands the
   * pooled rect to a RecyclerMark.
   */
  private fun obtainViewArea(): MultiRect {
    val h = height - paddingTop - paddingBottom
    return MultiRect.obtain(0, 0, paddingLeft + spanWidth + paddingRight, paddingTop + h + paddingBottom)
  }

  private fun obtainTimeLineArea(): MultiRect {
    val h = height - paddingTop - paddingBottom
    return MultiRect.obtain(paddingLeft, paddingTop, paddingLeft + spanWidth, paddingTop + h)
  }

  /**
   * The end is kept at least 1 ns and the right edge never left of the start, so the rect is never
   * inverted.
   */
  private fun obtainTimeLineSelectionArea(): MultiRect {
    val h = (height - paddingTop).toFloat() - paddingBottom
    val start = convertTimeToScreenPos(startTimeInNanoseconds)
    val end = convertTimeToScreenPos(endTimeInNanoseconds.butMin(1L))

    return MultiRect.obtain(
      start, paddingTop.toFloat(),
      end.butMin(start), paddingTop + h
    )
  }

  /**
   * Grows the selection by the handle width and the border thickness, giving the outer shape that
   * draw fills before cutting out the selection.
   */
  private fun obtainTimeLineBounds(): MultiRect {
    return obtainTimeLineSelectionArea().also {
      it.addMargin(
        timeLineRangeThumbWidth,
        timeLineRangeBorderThickness
      )
    }
  }

  /**
   * The playhead: timeLineThumbWidth wide, centred on the current time, inset by
   * timeLineThumpPadding from the view's top and bottom.
   */
  private fun obtainThumbRect(): MultiRect {
    val x = convertTimeToScreenPos(currentTimeInNanoseconds)
    return MultiRect.obtain(
      x - timeLineThumbWidth / 2, timeLineThumpPadding,
      x + timeLineThumbWidth / 2, height - timeLineThumpPadding
    )
  }

  /**
   * The handle just left of the selection, timeLineRangeThumbWidth wide; onTouchEvent enlarges it
   * for hit tests.
   */
  private fun obtainLeftThumbRect(): MultiRect {
    return obtainTimeLineSelectionArea().also {
      it.right = it.left
      it.left -= timeLineRangeThumbWidth
    }
  }

  private fun obtainRightThumbRect(): MultiRect {
    return obtainTimeLineSelectionArea().also {
      it.left = it.right
      it.right += timeLineRangeThumbWidth
    }
  }

  /**
   * Centred on (x, y); draw places one in the middle of each handle.
   */
  private fun obtainThumbMarkRect(x: Float, y: Float): MultiRect {
    return MultiRect.obtain(
      x - timeLineRangeThumbMarkWidth / 2, y - timeLineRangeThumbMarkHeight / 2,
      x + timeLineRangeThumbMarkWidth / 2, y + timeLineRangeThumbMarkHeight / 2
    )
  }

  /**
   * SCROLL moves the whole range, START and END move one edge, TIME moves the playhead.
   */
  enum class DraggedThump {
    SCROLL, START, TIME, END
  }

  protected var currentDraggingThump: DraggedThump? = null
  private var currentToolTip: ImgLyTooltip? = null
  /**
   * Captured on each checkpoint event; SCROLL drags move the range relative to dragTrimStartTime
   * and keep dragTrimDuration.
   */
  private var dragTrimStartPos = 0f
  private var dragTrimStartTime = 0L
  private var dragTrimDuration = 0L
  /**
   * Wall-clock millis when a limit was last flagged; it drives the colour fade.
   */
  private var isLimitReachedTime = 0L

  /**
   * Reads true only within limitReachedColorAnimationTime ms of the last true assignment, and
   * never with a selected part. Assigning false does not clear the timestamp, so a recent flag
   * still reads true.
   */
  private var isLimitReached: Boolean = false
    get() = selectedVideo == null &&
        System.currentTimeMillis() - isLimitReachedTime < limitReachedColorAnimationTime
    set(value) {
      field = value
      if (value) {
        isLimitReachedTime = System.currentTimeMillis()
      }
    }

  // Fades from 1 to 0 during the limit reached color animation time
  private val isLimitReachedProgress: Float
    get() = if (isLimitReached) {
      // With 500 ms and 125 ms elapsed, this gives 1 - 125 / 500 = 0.75; butMax keeps it from
      // going below 0.
      1f - abs(System.currentTimeMillis() - isLimitReachedTime)
        .butMax(limitReachedColorAnimationTime.toLong()).toFloat() / limitReachedColorAnimationTime
    } else {
      0f
    }

  /**
   * Nanoseconds per second to grow the range by, set on move events from how far the finger is
   * beyond the acceleration borders, and read by startHandleUpdateLoop.
   */
  private var timeShiftInPixelPerSecond: Long = 0

  /**
   * Each run posts the next run with its own now, so diff is the millis between runs; the chain
   * stops once no thump is dragged. It also refreshes the limit flag and the tooltip.
   */
  private fun startHandleUpdateLoop(lastTime: Long = System.currentTimeMillis()) {
    val nowTime = System.currentTimeMillis()

    if (currentDraggingThump == DraggedThump.START || currentDraggingThump == DraggedThump.END) {
      val dragInNanos = timeShiftInPixelPerSecond
      val diff = nowTime - lastTime
      if (autoZoomEnabled && diff > 0L && dragInNanos != 0L) {
        // Scales the per-second shift to the elapsed time: 2,000,000,000 ns/s over 16 ms gives
        // 32,000,000 ns. A negative shift extends the start, a positive one extends the end.
        val convert = (dragInNanos / (1000f / diff)).roundToLong()

        if (convert < 0) {
          startTimeInNanoseconds += convert
        } else {
          endTimeInNanoseconds += convert
        }

        // Moves the view with the growing edge, but keeps the start at least rubberBandOffset px
        // from the left edge and the end that far from the right edge.
        timeViewOffset = (timeViewOffset + convert).clamp(
          startTimeInNanoseconds - convertDisplayDistanceInTime(rubberBandOffset),
          endTimeInNanoseconds - convertDisplayDistanceInTime(spanWidth - rubberBandOffset)
        )

      }
    }

    val localTooltip = currentToolTip
    // The time shown in the tooltip: the dragged edge, the playhead, or -1 when nothing is
    // dragged, which the time >= 0 check skips.
    val time = when (currentDraggingThump) {
      DraggedThump.START, DraggedThump.SCROLL -> startTimeInNanoseconds
      DraggedThump.END -> endTimeInNanoseconds
      DraggedThump.TIME -> currentTimeInNanoseconds
      else -> -1L
    }

    val trimDuration = trimDurationInNanoseconds
    // isTooShort is strict, while isMinLimit and isMaxLimit allow 1 ns of slack so that values
    // clamped exactly to a limit still count. All three are false with a selected part or when
    // checkLimits is off.
    val isTooShort = checkLimits && selectedVideo == null && trimDuration < trimSettings.minimalVideoLengthInNanoseconds
    val isMinLimit = checkLimits && selectedVideo == null && trimDuration <= trimSettings
      .minimalVideoLengthInNanoseconds + 1
    val isMaxLimit = checkLimits && selectedVideo == null && trimDuration >= trimSettings.maximumVideoLengthInNanoseconds - 1
    val isAtLeftLimit = startTimeInNanoseconds <= 0
    val isAtRightLimit = endTimeInNanoseconds >= videoDurationInNanoseconds

    // An untrimmed range never flags. For START and END a video edge or a length limit counts; for
    // SCROLL and TIME only the video edges count.
    isLimitReached = if (hasDefaultValues) false else currentDraggingThump?.let {
      when (it) {
        DraggedThump.START ->
          (isAtLeftLimit || isMinLimit || isMaxLimit)
        DraggedThump.END ->
          (isAtRightLimit || isMinLimit || isMaxLimit)
        else ->
          (isAtLeftLimit || isAtRightLimit)
      }
    } ?: false

    if (localTooltip != null) {
      // The limit text wins while an edge is dragged, unless that edge also sits on the video
      // boundary at the maximal length. Otherwise the too-short text shows for any drag but the
      // playhead, and in all other cases the time.
      if ((isMinLimit || isMaxLimit) &&
        ((currentDraggingThump == DraggedThump.START && !(isAtLeftLimit && isMaxLimit)) ||
            (currentDraggingThump == DraggedThump.END && !(isAtRightLimit && isMaxLimit)))
      ) {
        localTooltip.text = getLimitText(isMinLimit)
        localTooltip.updatePos(convertTimeToScreenPos(time), -5 * uiDensity)
      } else if (isTooShort && currentDraggingThump != DraggedThump.TIME) {
        localTooltip.text = context.getString(R.string.vesdk_trim_too_short)
        localTooltip.updatePos(convertTimeToScreenPos(time), -5 * uiDensity)
      } else if (time >= 0) {
        localTooltip.text = convertTimeToText(time)
        localTooltip.updatePos(convertTimeToScreenPos(time), -5 * uiDensity)
      }
    }

    if (currentDraggingThump != null) {
      // Posting rather than looping lets the next run happen after the pending frame, about once
      // per frame, without blocking touch handling.
      post { startHandleUpdateLoop(nowTime) }
    }
  }

  /**
   * With the label flag set, the limit duration is formatted into the string; otherwise the string
   * is fetched without arguments.
   */
  private fun getLimitText(isMin: Boolean): String {
    return if (isMin) {
      if (showTimeInMinLabel) {
        context.getString(
          R.string.vesdk_trim_min_reached,
          TimeUtils.convertDurationInText(trimSettings.minimalVideoLengthInNanoseconds)
        )
      } else {
        context.getString(R.string.vesdk_trim_min_reached)
      }
    } else {
      if (showTimeInMaxLabel) {
        context.getString(
          R.string.vesdk_trim_max_reached,
          TimeUtils.convertDurationInText(trimSettings.maximumVideoLengthInNanoseconds)
        )
      } else {
        context.getString(R.string.vesdk_trim_max_reached)
      }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
    var hadHitting = false
    val mark = RecyclerMark.obtain()
    if (isVideoLoaded()) {
      val event = mark.recycleLater(TransformedMotionEvent.obtain(rawEvent))

      if (event.isCheckpoint) {
        dragTrimStartPos = convertTimeToScreenPos(startTimeInNanoseconds)
        dragTrimStartTime = startTimeInNanoseconds
        dragTrimDuration = endTimeInNanoseconds - startTimeInNanoseconds

        // Hit order: left handle, right handle, then, with auto zoom, anywhere off the playhead
        // starts SCROLL (no target while controls are disabled); anything else drags the playhead.
        // minSize enlarges each rect to timeLineRangeThumbTouchOffset so thin handles are easy to
        // hit.
        currentDraggingThump = when {
          controlsEnabled && event.isPositionHitting(mark.recycleLater(
            obtainLeftThumbRect()).apply { minSize = timeLineRangeThumbTouchOffset }) ->
            DraggedThump.START
          controlsEnabled && event.isPositionHitting(mark.recycleLater(
            obtainRightThumbRect()).apply { minSize = timeLineRangeThumbTouchOffset }) ->
            DraggedThump.END
          autoZoomEnabled && !event.isPositionHitting(mark.recycleLater(
            obtainThumbRect()).apply { minSize = timeLineRangeThumbTouchOffset }) -> {
            if (controlsEnabled) {
              DraggedThump.SCROLL
            } else {
              null
            }
          }
          else -> DraggedThump.TIME
        }.also { hadHitting = it != null }

        // Runs once even without a target; it reposts only while a thump is set.
        startHandleUpdateLoop()
        if (hadHitting) {
          currentToolTip?.remove()
          currentToolTip = ImgLyTooltip.showIn(this, "")
          // Playback pauses only if pauseWhenSeeking is on, and the second flag is true for every
          // target except the playhead.
          videoState.startSeek((currentDraggingThump != null && pauseWhenSeeking), (currentDraggingThump != DraggedThump.TIME))
        }
      } else if (event.isRelease()) {
        currentToolTip?.remove()
        currentToolTip = null
        val localCurrentDraggingThump = currentDraggingThump

        if (localCurrentDraggingThump != null) {
          videoState.stopSeek()
          onSeekDone(localCurrentDraggingThump)
          currentDraggingThump = null
        }
        updateFocus()
      } else {
        val rangeArea = mark.recycleLater(obtainTimeLineArea())
        val diff = mark.recycleLater(event.obtainTransformDifference())

        // Create kind of a force field around the scroll area.
        // Outside of the area the time shift grows with the
        // distance to this area.
        val pixelForOneNanoSecond = dragTrimDuration / (rangeArea.width)
        val leftAccelerationBorder = rangeArea.left - accelerationOffset
        val rightAccelerationBorder = rangeArea.right + accelerationOffset

        timeShiftInPixelPerSecond = when {
          diff.currentX < leftAccelerationBorder -> -(pixelForOneNanoSecond * (leftAccelerationBorder - diff.currentX) * 20).butMin(1f)
          diff.currentX > rightAccelerationBorder -> (pixelForOneNanoSecond * (diff.currentX - rightAccelerationBorder) * 20).butMin(1f)
          else -> 0f
        }.roundToLong()

        // Clamped to the video, so dragging past the ends lands on 0 or the duration (offsets by
        // the visible window start).
        val time = convertPosToTime(diff.currentX)

        currentDraggingThump?.also { localCurrentDraggingThump ->
          hadHitting = true
          when (localCurrentDraggingThump) {
            // The playhead follows the moved edge; it reads the edge back after the setter has
            // clamped it.
            DraggedThump.START -> {
              startTimeInNanoseconds = time
              currentTimeInNanoseconds = startTimeInNanoseconds
            }
            DraggedThump.END -> {
              endTimeInNanoseconds = time
              currentTimeInNanoseconds = endTimeInNanoseconds
            }
            DraggedThump.TIME -> {
              currentTimeInNanoseconds = time
            }
            DraggedThump.SCROLL -> {
              // With 10 s visible, a 1000 px span and zoom 2, a 100 px xDiff shifts by 0.5 s; with
              // auto zoom, dragging right moves the range earlier. The new start is never below 0.
              val scrollDistance = if (autoZoomEnabled) diff.xDiff else -diff.xDiff
              val timeShift = (scrollDistance * maxVisibleDurationInNano / (spanWidth * timeViewZoom)).roundToLong()

              val newStartTime = (dragTrimStartTime - timeShift).butMin(0L)
              setStartAndDuration(newStartTime, dragTrimDuration)
              currentTimeInNanoseconds = startTimeInNanoseconds
              // Snapping the view to the range on each move keeps the range fixed on screen while
              // the thumbnails slide beneath it.
              updateFocus(false)
            }
          }
        } ?: let {
          // A move with no target still places the playhead 1 ns before the touched time, but
          // leaves the event to the base class.
          hadHitting = false
          currentTimeInNanoseconds = time - 1
        }
      }
    }

    postInvalidate()
    val handled = hadHitting || super.onTouchEvent(rawEvent)
    mark.recycle()
    return handled
  }

  /**
   * Example: 75.35 s gives 1 min 15 s, and 350 ms / 100 = 3 tenths. In frame mode, at 60 fps,
   * 350,000,000 ns / 16,666,666 gives frame 21.
   */
  protected open fun convertTimeToText(timeInNanoseconds: Long): String {
    val timeInSeconds = convert(timeInNanoseconds, TimeUnit.NANOSECONDS, TimeUnit.SECONDS)
    val minutes = timeInSeconds / 60
    val seconds = timeInSeconds - minutes * 60
    val milliSecondFraction = if (displayFrameInsteadOfFractionOfSecond) {
      timeInNanoseconds % (1000L * 1000L * 1000L) / singleFrameDuration
    } else {
      convert(timeInNanoseconds, TimeUnit.NANOSECONDS, TimeUnit.MILLISECONDS) % 1000 / 100
    }
    return resources.getString(
      R.string.vesdk_trim_slider_duration,
      minutes,
      seconds,
      milliSecondFraction.toInt()
    )
  }

  internal fun resetTimeView() = updateFocus(animated = false)

  private var keepFocusAnimation: Animator? = null

  /**
   * The zoom makes the range fill the span, and the offset puts its start at the left edge. A 10 s
   * video trimmed to 2 s to 4 s gives zoom 5 and offset 2 s. With auto zoom off, nothing changes.
   * A running animation is cancelled first, so the latest range wins.
   */
  private fun updateFocus(animated: Boolean = true) {
    if (!autoZoomEnabled) return

    keepFocusAnimation?.cancel()
    val duration = (endTimeInNanoseconds - startTimeInNanoseconds).butMin(1L)
    val newTimeViewZoom = videoDurationInNanoseconds.toFloat() / duration
    val newTimeViewOffset = startTimeInNanoseconds

    if (animated) {
      // Zoom and offset animate together for 500 ms after a 100 ms delay; both setters redraw on
      // each frame.
      keepFocusAnimation = AnimatorSet().also {
        it.playTogether(
          ObjectAnimator.ofFloat(this, "timeViewZoom", timeViewZoom, newTimeViewZoom).also {
            it.interpolator = AccelerateDecelerateInterpolator()
          },
          ValueAnimator.ofObject(
            DoubleEvaluator(),
            timeViewOffset, newTimeViewOffset
          ).apply {
            addUpdateListener { valueAnimator ->
              timeViewOffset = (valueAnimator.animatedValue as Double).roundToLong()
            }
            interpolator = DecelerateInterpolator()
          }
        )
        it.duration = 500
        it.startDelay = 100
        it.start()
      }
    } else {
      timeViewZoom = newTimeViewZoom
      timeViewOffset = newTimeViewOffset
    }
  }

  private val frameRate: Int
    get() = loadState.videoSource?.fetchFormatInfo()?.frameRate?.roundToInt() ?: 60
  /**
   * Duration times the frame rate, in seconds: a 10 s video at 30 fps has 300 frames, and draw
   * uses the frame index as the request key.
   */
  private val totalFrameCount: Int
    get() = convert(
      videoDurationInNanoseconds * frameRate,
      TimeUnit.NANOSECONDS,
      TimeUnit.SECONDS
    ).toInt()

  /**
   * A selected part answers every time; otherwise the composition part at that global time is
   * returned, ignoring trims. offset 1 gives the following part.
   */
  private fun getPartAtNanoTime(globalTime: Long, offset: Int = 0): CompositionPart? {
    return selectedVideo
      ?: videoComposition.getPart(
        globalTime,
        offset,
        // The slider shows the whole composition.
        ignoreTrim = true
      )
  }

  /**
   * Frame id to time: id * 1 s / fps, so frame 90 at 30 fps is 3 s. In a composition the global
   * time becomes the part's own time. A frame that is not cached, or whose request is still
   * pending, is requested at height by height with the id as payload. The nearest cached bitmap,
   * possibly for another time, is returned at once, or null if none exists.
   */
  private fun getFrame(frameId: Int): Bitmap? {
    var time = convert(frameId.toLong(), TimeUnit.SECONDS, TimeUnit.NANOSECONDS) / frameRate

    val videoSource = selectedVideo?.videoSource ?: let {
      val part = getPartAtNanoTime(time) ?: return null
      time = part.getInternalPresentationTimeInNano(time)
      part.videoSource
    }
    val frameThumbnail = frameThumbnails[videoSource]
    val containsFrame = frameMapLock.read {
      frameThumbnail?.containsKey(time) == true && !thumbnailRequests.containsKey(frameId)
    }

    if (!containsFrame) {
      thumbnailRequestsLock.withLock {
        // A pending request for this frame is closed first; asking again for its time revives it,
        // so one that is already decoding still delivers.
        thumbnailRequests[frameId]?.close()
        val request = thumbnailGenerator?.requestThumbnail(
          videoSource,
          time,
          height,
          height,
          frameId.toLong(),
          onThumbnailGenerated
        )
        if (request != null) {
          thumbnailRequests[frameId] = request
        }
      }
    }

    val entry = frameMapLock.read {
      frameThumbnails[videoSource]?.nearestEntry(time)
    }
    return entry?.value
  }

  /**
   * Keys are collected first and removed after the loop, because removing from the map while
   * iterating over it would throw.
   */
  private fun cancelOutdatedRequests(notNeeded: List<Int>) {
    thumbnailRequestsLock.withLock {
      val itemsToRemove = mutableListOf<Int>()

      for ((key, request) in thumbnailRequests) {
        if (notNeeded.contains(key)) {
          request.close()
          itemsToRemove.add(key)
        }
      }

      itemsToRemove.forEach { key ->
        thumbnailRequests.remove(key)
      }
    }
  }

  @SuppressLint("DrawAllocation")
  override fun draw(canvas: Canvas) {
    val mark = RecyclerMark.obtain()
    super.draw(canvas)

    val hasDefault = hasDefaultValues
    val shouldDrawInsideSelectedArea = drawInsideSelectedArea && !hasDefault

    // Screen positions
    val cornerRadius = timeLineRangeCornerRadius
    val viewArea = mark.recycleLater(obtainViewArea())
    val timeLineArea = mark.recycleLater(obtainTimeLineArea())
    val rangeArea = mark.recycleLater(obtainTimeLineSelectionArea())
    val timeLineAreaBorder = mark.recycleLater(obtainTimeLineBounds())
    val thumbArea = mark.recycleLater(obtainThumbRect())
    val thumbMarkLeftPos = mark.recycleLater(obtainThumbMarkRect(
      (rangeArea.left + timeLineAreaBorder.left) / 2f,
      timeLineAreaBorder.centerY()
    ))
    val thumbMarkRightPos = mark.recycleLater(obtainThumbMarkRect(
      (rangeArea.right + timeLineAreaBorder.right) / 2f,
      timeLineAreaBorder.centerY()
    ))

    // Time line screen positions
    val imageHeight = timeLineArea.height
    // This is a count of slots across the strip, not a width: a 1000 px strip, 60 px high at
    // 75/220, holds about 48.9 slots.
    val imageWidth = timeLineArea.width / (imageHeight * targetFrameImageAspect)

    val frameCount = totalFrameCount
    // Frames per slot and the zoom are each passed through upscaleToLog2; the count of tiles
    // across the zoomed strip follows from them, and frameScreenWidth splits the zoomed width
    // among those tiles.
    val imageCount = upscaleToLog2((frameCount / imageWidth).roundToInt())
    val managableImageCount = upscaleToLog2(timeViewZoom.roundToInt())
    val thumbnailsShownOnScreen = frameCount / imageCount.butMin(1) * managableImageCount
    val frameScreenWidth = timeLineArea.width * timeViewZoom / thumbnailsShownOnScreen

    val videoDuration = videoDurationInNanoseconds
    // Screen times
    val videoStartTimePositionLimit = convertTimeToScreenPos(0L).butMin(convertTimeToScreenPos(minVisibleTimeInNano))
    val videoEndOnScreen = convertTimeToScreenPos(videoDuration)
    // Null when the window end maps to -1 or less, so then only the video end bounds the strip.
    val maxVisibleOnScreen = convertTimeToScreenPos(maxVisibleTimeInNano).takeIf { it > -1f }
    val videoEndTimePositionLimit = videoEndOnScreen.butMax(maxVisibleOnScreen ?: Float.MAX_VALUE)

    // cut off negative artifacts
    val frameOffset = if (videoStartTimePositionLimit < 0) {
      videoStartTimePositionLimit % frameScreenWidth
    } else {
      videoStartTimePositionLimit
    }

    // Source rect within the bitmap, reused by every tile; it is wrapped in its own RecyclerMark
    // registered with mark, so it is recycled with the rest.
    val frameRect = RectRecycler.obtain()
    mark.recycleLater(RecyclerMark.obtain().also { it.wrappedObj = frameRect })

    val frameArea = mark.recycleLater(
      MultiRect.obtain(frameOffset, timeLineArea.top, frameScreenWidth + frameOffset, timeLineArea.bottom)
    )

    val hasSelectedVideo = selectedVideo != null

    if (thumbnailsShownOnScreen > 0 && isVideoLoaded()) {
      // A separate layer confines the DST_IN fade in the finally block to the thumbnails.
      canvas.saveLayer(viewArea, null, Canvas.ALL_SAVE_FLAG)

      // decide which frame are not needed any more
      cancelRequest.clear()
      thumbnailRequestsLock.withLock {
        cancelRequest.addAll(thumbnailRequests.keys)
      }

      try {
        drawFrameLoop@ while (frameArea.left < viewArea.right) {
          val frameTime = convertPosToTime(frameArea.left, false)
          // Rounds the tile time to a tile index, then maps it to a frame id: in a 10 s video with
          // 300 frames and 50 tiles, 3.1 s gives index 15.5, rounded to 16, which is frame 96.
          val currentFrame = (frameTime.toDouble() * thumbnailsShownOnScreen / videoDuration).roundToInt() * frameCount / thumbnailsShownOnScreen

          val currentPart = getPartAtNanoTime(frameTime.butMin(1L))

          if (currentPart != null) {
            // In a composition a tile stops at the end of its part as well as at the video or
            // window end.
            val partEndOnScreen = if (!hasSelectedVideo) {
              videoEndTimePositionLimit.butMax(convertTimeToScreenPos(currentPart.globalEndInNano))
            } else {
              videoEndTimePositionLimit
            }
            val currentPartLeftSide = frameArea.left < videoStartTimePositionLimit
            val currentPartRightSide = frameArea.right > partEndOnScreen

            val shouldClip = currentPartLeftSide || currentPartRightSide

            // Clamps the frame id into the part's own frames; the +1 keeps a frame on the boundary
            // from being taken from the previous part.
            val currentFrameId = if (!hasSelectedVideo) {
              currentFrame.clamp(
                ((currentPart.globalStartInNano * frameCount / videoDuration).toInt() + 1),
                (currentPart.globalEndInNano * frameCount / videoDuration).toInt()
              )
            } else {
              currentFrame
            }

            cancelRequest.remove(currentFrameId)
            // Draws a placeholder while nothing is cached. If the bitmap's size differs from
            // frameRect, frameRect is recomputed through generateCenteredRect from the tile size
            // and bitmap size, so every bitmap is placed with the tile's proportions.
            val frameContent = (getFrame(currentFrameId) ?: BitmapFactoryUtils.NOTHING_BITMAP).let {
              if (it.width != frameRect.width() || it.height != frameRect.height()) {
                MultiRect.generateCenteredRect(
                  MultiRect.obtainIn(mark),
                  frameArea.width.roundToInt(),
                  frameArea.height.roundToInt(),
                  it.width,
                  it.height,
                  true
                ).round(frameRect)
              }
              it
            }

            // Tiles crossing the video start or a part end get their own layer clipped to the
            // part, so frames do not spill across the boundary.
            if (shouldClip) {
              val clipRect = MultiRect.obtainIn(mark, frameArea).also {
                it.left = it.left.butMin(videoStartTimePositionLimit)
                it.right = it.right.butMax(partEndOnScreen)
              }

              canvas.saveLayer(clipRect, null, Canvas.ALL_SAVE_FLAG)
            }

            canvas.drawBitmap(frameContent, frameRect, frameArea, frameThumbnailPaint)

            if (shouldClip) {
              canvas.restore()

              // A clipped tile that ends before the part end moves to that end. Otherwise the loop
              // goes to 1 px past the next part's start. It stops when there is no next part, or
              // when that part starts before the current one ends, so the tile never moves
              // backwards.
              when {
                frameArea.left < partEndOnScreen -> frameArea.offsetTo(partEndOnScreen, frameArea.top)
                else -> {
                  val nextPart = getPartAtNanoTime(frameTime.butMin(1L), offset = 1) ?: break@drawFrameLoop
                  if (nextPart.globalStartInNano < currentPart.globalEndInNano) break@drawFrameLoop
                  frameArea.offsetTo(convertTimeToScreenPos(nextPart.globalStartInNano) + 1, frameArea.top)
                }
              }
            } else {
              frameArea.offset(frameArea.width, 0f)
            }
          } else {
            frameArea.offset(frameArea.width, 0f)
          }
        }
      } finally {
        // Runs even if drawing fails, so the outside fade is applied and the layer save stays
        // balanced.
        if (drawOutsideSelectedArea) {
          canvas.drawRect(MultiRect.obtainIn(mark, viewArea).also { it.right = rangeArea.left }, outSideAlphaCleanPaint)
          canvas.drawRect(MultiRect.obtainIn(mark, viewArea).also { it.left = rangeArea.right }, outSideAlphaCleanPaint)
        }

        canvas.restore()
      }
    }

    // Closes requests for frames no tile asked for in this pass, for example after a scroll or
    // zoom.
    cancelOutdatedRequests(cancelRequest)

    // The layer lets the DST_OUT cut and the DST_OVER overlay act on the border alone, not on the
    // thumbnails already drawn.
    canvas.saveLayer(timeLineAreaBorder, null, Canvas.ALL_SAVE_FLAG)
    if (controlsEnabled) {
      // Untrimmed ranges use the default colour. Otherwise the colour blends toward the limit
      // colour with fade progress; at 0.5, channels of 255 and 0 give 128. Without blending, it
      // switches only while progress is above 0.9.
      if (hasDefault) {
        timeLineBoundsPaint.color = timeLineRangeThumbHasDefaultColor
      } else if (interpolateIndicatorColor) {
        val fromColor = timeLineRangeThumbColor
        val toColor = timeLineRangeThumbLimitReachedColor
        val progress = isLimitReachedProgress.clamp(0f, 1f)
        timeLineBoundsPaint.color = Color.argb(
          (Color.alpha(fromColor) + (Color.alpha(toColor) - Color.alpha(fromColor)) * progress).roundToInt(),
          (Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * progress).roundToInt(),
          (Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * progress).roundToInt(),
          (Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * progress).roundToInt()
        )
      } else isLimitReachedProgress.let { value ->
        if (value > 0.9) {
          timeLineRangeThumbLimitReachedColor
        } else {
          timeLineRangeThumbColor
        }
      }.also {
        timeLineBoundsPaint.color = it
      }
      // Fills the whole rounded border, then erases the selection, so only the frame and handles
      // remain.
      canvas.drawRoundRect(timeLineAreaBorder, cornerRadius, cornerRadius, timeLineBoundsPaint)
      canvas.drawRect(rangeArea, cutOutPaint)
    }
    if (shouldDrawInsideSelectedArea) {
      canvas.drawRect(rangeArea, timeLineSelectedAreaOverlayPaint)
    }
    canvas.restore()

    if (controlsEnabled) {
      // Marks are drawn after the layer is restored, so the cut-out does not erase them.
      drawRangeMarker(canvas, thumbMarkLeftPos)

      drawRangeMarker(canvas, thumbMarkRightPos)
    }

    // The label needs a positive range. It is right-aligned to the selection end, but never past
    // the view's right edge, and its padded box top sits on the selection top.
    if (advancedInformationMode && controlsEnabled) {
      val duration = (endTimeInNanoseconds - startTimeInNanoseconds).butMin(0L)
      if (duration > 0) {
        convertTimeToText(duration).also { durationText ->
          val textBounds = mark.recycleLater(drawableFont.boundsOf(durationText, 12 * uiDensity))
          val durationTextBounds = mark.recycleLater(MultiRect.obtain(textBounds).also {
            it.addMargin(8 * uiDensity, 8 * uiDensity)
          })

          canvas.save()
          try {
            canvas.translate(
              rangeArea.right.butMax(viewArea.right) - durationTextBounds.width - durationTextBounds.left,
              rangeArea.top - durationTextBounds.top
            )
            canvas.drawRect(durationTextBounds, durationTimeBackgroundPaint)
            canvas.drawText(
              durationText,
              0f, 0f,
              drawableFont.paint
            )
          } finally {
            canvas.restore()
          }
        }
      }
    }

    // The playhead is hidden while an edge or the range is dragged. A corner radius equal to its
    // width makes it fully rounded.
    if (currentDraggingThump == DraggedThump.TIME || currentDraggingThump == null) {
      val size = thumbArea.width()
      canvas.drawRoundRect(thumbArea, size, size, timeLineThumpPaint)
    }

    // Keeps redrawing until the fade progress is practically zero, so the colour eases back
    // without other triggers.
    if (isLimitReachedProgress > 0.0001f) {
      postInvalidate()
    }
    mark.recycle()
  }

  /**
   * Draws a vertical line at each side of the mark rect, inset by half the stroke width so each
   * line stays inside the rect. Its colour blends with the same progress as the border.
   */
  private fun drawRangeMarker(canvas: Canvas, thumb: MultiRect) {
    val offset = timeLineRangeThumbMarkPaint.strokeWidth / 2

    if (interpolateIndicatorColor) {
      val fromColor = timeLineRangeThumbMarkColor
      val toColor = timeLineRangeThumbMarkLimitColor
      val progress = isLimitReachedProgress.clamp(0f, 1f)
      timeLineRangeThumbMarkPaint.color = Color.argb(
        (Color.alpha(fromColor) + (Color.alpha(toColor) - Color.alpha(fromColor)) * progress).roundToInt(),
        (Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * progress).roundToInt(),
        (Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * progress).roundToInt(),
        (Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * progress).roundToInt()
      )
    } else {
      timeLineRangeThumbMarkPaint.color = timeLineRangeThumbMarkColor
    }

    canvas.drawLine(thumb.left + offset, thumb.top, thumb.left + offset, thumb.bottom, timeLineRangeThumbMarkPaint)
    canvas.drawLine(thumb.right - offset, thumb.top, thumb.right - offset, thumb.bottom, timeLineRangeThumbMarkPaint)
  }

  override fun onLayout(changedCanvas: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changedCanvas, left, top, right, bottom)
    // From Android Q, the system gesture zones on both sides are excluded, so handle drags near
    // the edges reach this view instead of the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val sir = rootView.rootWindowInsets.systemGestureInsets
      exclusionRects[0].set(0, 0, sir.left, height)
      exclusionRects[1].set(width - sir.right, 0, width, height)
      systemGestureExclusionRects = exclusionRects
    }
  }
}
