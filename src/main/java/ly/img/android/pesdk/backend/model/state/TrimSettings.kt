package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.NANOSECONDS
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 * This settings represent the current trim in the editor.
 * You can use this settings to specify and change times to trim video.
 */
open class TrimSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * Available modes for the trimming.
   */
  enum class ForceTrim {
    /**
     * Trim will always be performed if a video operation will take place.
     */
    ALWAYS,
    SILENT,
    /**
     * Will only execute trimming when the video needs to do edit operations.
     */
    IF_NEEDED
  }

  private val forceTrimModeDelegate = ValueImp(ForceTrim.SILENT, ForceTrim::class.java, RevertStrategy.NONE, true, arrayOf(), Feature.TRIM, null, null, null, null)
  private val isMutedDelegate = ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf(Event.MUTE_STATE), null, null, null, null, null)
  /**
   * This is a boolean value that specifies that the trim end is fixed when we set a new start time.
   */
  private val allowEndFrameShiftingValueDelegate = ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf(Event.MUTE_STATE), null, null, null, null, null)
  private val startTimeValueDelegate = ValueImp(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.START_TIME), Feature.TRIM, null, null, null, null)
  private val endTimeValueDelegate = ValueImp(UNSPECIFIED_LENGTH, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.END_TIME), Feature.TRIM, null, null, null, null)
  private val minimalVideoLengthValueDelegate = ValueImp(MINIMAL_VIDEO_LENGTH, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(Event.MIN_TIME), Feature.TRIM, null, null, null, null)
  private val maximumVideoLengthInNanosecondsValueDelegate = ValueImp(UNSPECIFIED_LENGTH, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(Event.MAX_TIME), Feature.TRIM, null, null, null, null)

  /**
   * The mode that decides when the trim is applied.
   */
  var forceTrimMode by forceTrimModeDelegate
  /**
   * Represents the mute state for any media.
   * If isMuted is true the audio will be completely muted.
   */
  var isMuted by isMutedDelegate
  private var allowEndFrameShiftingValue: Boolean by allowEndFrameShiftingValueDelegate
  private var startTimeValue: Long by startTimeValueDelegate
  private var endTimeValue: Long by endTimeValueDelegate
  private var minimalVideoLengthValue: Long by minimalVideoLengthValueDelegate
  private var maximumVideoLengthInNanosecondsValue: Long by maximumVideoLengthInNanosecondsValueDelegate
  /**
   * Tells if the start time may be changed without being limited by the current end time.
   * Changing this value keeps the current start and end time.
   */
  private var allowEndFrameShifting: Boolean
    get() = allowEndFrameShiftingValue
    set(value) {
      // Both times are read through their clamping getters before the flag flips and then written
      // back, so flipping the flag keeps the visible start and end times.
      val startTimeInNanoseconds = startTimeInNanoseconds
      val endTimeInNanoseconds = endTimeInNanoseconds
      allowEndFrameShiftingValue = value
      this.startTimeInNanoseconds = startTimeInNanoseconds
      this.endTimeInNanoseconds = endTimeInNanoseconds
    }

  /**
   * The cut out start time in NanoSeconds.
   * The value is limited so that the distance to the [endTimeInNanoseconds] lies between
   * the [minimalVideoLengthInNanoseconds] and the [maximumVideoLengthInNanoseconds],
   * and it is never negative.
   *
   * If the [endTimeInNanoseconds] is smaller then the minimal length the
   * [startTimeInNanoseconds] is always 0.
   * @see [trimDurationInNanoseconds]
   */
  var startTimeInNanoseconds: Long
    get() {
      val endTimeInNanoseconds = endTimeInNanoseconds
      // Start range follows from the end. Example: end 4 s, maximal 3 s, minimal 0.5 s gives a
      // start range of 1 s to 3.5 s; both bounds floor at 0.
      val min = (endTimeInNanoseconds - maximumVideoLengthInNanoseconds).butMin(0)
      val max = (endTimeInNanoseconds - minimalVideoLengthInNanoseconds).butMin(0)
      return startTimeValue.clamp(min, max)
    }
    set(value) {
      fun pastStartTimeLogic(value: Long): Long {
        var newValue = value
        // With end frame shifting on, the start is stored unclamped, and only the getter limits it
        // against the end.
        if (!allowEndFrameShiftingValue) {
          val endTimeInNanoseconds = endTimeInNanoseconds

          val min = (endTimeInNanoseconds - maximumVideoLengthInNanoseconds).butMin(0)
          val max = (endTimeInNanoseconds - minimalVideoLengthInNanoseconds).butMin(0)
          newValue = newValue.clamp(min, max)
        }
        return newValue
      }

      val processedValue = pastStartTimeLogic(value)
      startTimeValue = processedValue
    }

  /**
   * The cut out end time in NanoSeconds.
   * The value is limited so that the distance to the [startTimeInNanoseconds] lies between
   * the [minimalVideoLengthInNanoseconds] and the [maximumVideoLengthInNanoseconds],
   * and it does not exceed the video duration.
   * If the stored end time is <= 0 the duration of the [VideoState.durationInNano]
   * will be used.
   * @see [videoDurationInNanoseconds]
   * @see [trimDurationInNanoseconds]
   */

  var endTimeInNanoseconds: Long
    get() {
      // Durations of 0 or 1 are treated as unknown and replaced by Long.MAX_VALUE, so butMax never
      // caps the end below the start plus the minimal length.
      val videoDuration = videoDurationInNanoseconds.takeIf { it > 1 } ?: Long.MAX_VALUE
      val startTimeInNanoseconds = startTimeValue
      var endTimeInNanoseconds = endTimeValue
      if (endTimeInNanoseconds <= 0) {
        endTimeInNanoseconds = videoDurationInNanoseconds
        if (maximumVideoLengthInNanosecondsValue != UNSPECIFIED_LENGTH) {
          // Writing through the property setter instead of endTimeValue stores the video duration
          // clamped to the current start and length limits, so a max length set later cannot leave
          // an unbounded stored end.
          this.endTimeInNanoseconds = endTimeInNanoseconds
        }
      }

      // Example: start 2_000_000_000, minimal 500_000_000, maximal 3_000_000_000, video
      // 4_000_000_000 gives an end range of 2.5 s to 4 s; a stored end of 6 s reads as 4 s.
      val min = (startTimeInNanoseconds + minimalVideoLengthInNanoseconds).butMax(videoDuration)
      val max = (startTimeInNanoseconds + maximumVideoLengthInNanoseconds).butMax(videoDuration)
      return endTimeInNanoseconds.clamp(min, max)
    }
    set(value) {
      // Zero or negative values are stored as given and mean the end is not set; the getter then
      // falls back to the video duration. The value is only written on change, so an unchanged
      // value does not emit END_TIME.
      if (value <= 0) {
        if (endTimeValue != value)
          endTimeValue = value
      } else if (allowEndFrameShiftingValue) {
        // The clamped start is written back first so the stored start matches the start the new
        // end is measured from.
        startTimeValue = startTimeInNanoseconds
        endTimeValue = value
      } else {
        val startTimeInNanoseconds = startTimeValue
        // As in the getter, durations of 0 or 1 are treated as unknown and replaced by
        // Long.MAX_VALUE.
        val videoDuration = videoDurationInNanoseconds.takeIf { it > 1 } ?: Long.MAX_VALUE
        val min = (startTimeInNanoseconds + minimalVideoLengthInNanoseconds).butMax(videoDuration)
        val max = (startTimeInNanoseconds + maximumVideoLengthInNanoseconds).butMax(videoDuration)

        endTimeValue = value.clamp(min, max)
      }
    }

  /**
   * The minimal allowed video length.
   * It is never smaller then [MINIMAL_VIDEO_LENGTH].
   */
  var minimalVideoLengthInNanoseconds
    get() = minimalVideoLengthValue
    set(value) {
      // Values below MINIMAL_VIDEO_LENGTH (0.5 s) are raised to it, so a zero or negative minimum
      // cannot be stored.
      minimalVideoLengthValue = value.butMin(MINIMAL_VIDEO_LENGTH)
    }

  /**
   * The maximal allowed video length.
   * If no positive length is set, the [videoDurationInNanoseconds] is used, otherwise the length
   * is limited between the [minimalVideoLengthInNanoseconds] and the [videoDurationInNanoseconds].
   */
  var maximumVideoLengthInNanoseconds
    get() = maximumVideoLengthInNanosecondsValue
        .takeIf { it > 0 }
        ?.clamp(minimalVideoLengthValue, videoDurationInNanoseconds)
        ?: (videoDurationInNanoseconds)
    set(value) {
      // Any non-negative value is raised to at least MINIMAL_VIDEO_LENGTH; a negative value resets
      // to UNSPECIFIED_LENGTH, which makes the getter fall back to the video duration.
      maximumVideoLengthInNanosecondsValue =
          if (value >= 0) value.butMin(MINIMAL_VIDEO_LENGTH)
          else UNSPECIFIED_LENGTH
    }

  /**
   * The duration in Nanoseconds of the video.
   */
  val videoDurationInNanoseconds: Long get() = (getStateModel(VideoState::class)).durationInNano

  /**
   * Returns the [endTimeInNanoseconds] if its greater then zero else [videoDurationInNanoseconds]
   */
  val absoluteEndTimeInNanoseconds: Long get() = endTimeInNanoseconds.takeIf { it > 0 }
      ?: (getStateModel(VideoState::class)).durationInNano

  /**
   * Calculate the current significant length of the trim in NanoSeconds
   */
  val trimDurationInNanoseconds: Long get() = absoluteEndTimeInNanoseconds - startTimeInNanoseconds

  override fun clone(): Any {
    return super.clone()
  }

  /**
   * Reset all states values, including the start and end time if trimming is licensed.
   */
  override fun reset() {
    super.reset()

    // Start and end are only reset when TRIM is licensed, matching the Feature.TRIM tag on their
    // delegates.
    if (isAllowedWithLicensed(Feature.TRIM)) {
      startTimeValue = 0
      // -1 matches UNSPECIFIED_LENGTH, so after a reset the end time reads as the full video
      // duration.
      endTimeValue = -1
    }
  }

  /**
   * Set the start time.
   * The value is limited in the same way as [startTimeInNanoseconds].
   */
  fun setStartTime(value: Long, unit: TimeUnit) {
    startTimeInNanoseconds = value.convert(unit, NANOSECONDS)
  }

  /**
   * Set the end time.
   * The value is limited in the same way as [endTimeInNanoseconds].
   */
  fun setEndTime(value: Long, unit: TimeUnit) {
    endTimeInNanoseconds = value.convert(unit, NANOSECONDS)
  }

  /**
   * Set the start time and then the end time.
   *
   * @param starTime Set the startTime of the clip
   * @param endTime Set the endTime of the clip
   * @param unit Represent the TimeUnit of the starTime and endTime
   */
  fun setTime(starTime: Long, endTime: Long, unit: TimeUnit) {
    // Start is set before end, so the start is clamped against the old end; with end frame
    // shifting off, a new start beyond the old end range is limited before the new end applies.
    startTimeInNanoseconds = starTime.convert(unit, NANOSECONDS)
    endTimeInNanoseconds = endTime.convert(unit, NANOSECONDS)
  }

  /**
   * Set the start time and the duration.
   * The start time is moved back so that the clip fits into the video duration.
   *
   * @param starTime Set the startTime of the clip
   * @param duration Set the duration of the clip so that the endTime will we set to
   * @param unit Represent the TimeUnit of the starTime and duration
   */
  fun setStartAndDuration(starTime: Long, duration: Long, unit: TimeUnit) {
    val startTimeNano = starTime.convert(unit, NANOSECONDS)
    val duration = duration.convert(unit, NANOSECONDS)
    // Example: video 10 s, duration 4 s gives a latest start of 6 s, so a requested start of 8 s
    // becomes 6 s and the end becomes 10 s. If the duration exceeds the video, max is negative and
    // the start is floored at 0 here.
    val max = videoDurationInNanoseconds - duration
    val limitedStartTime = startTimeNano.butMax(max).butMin(0)
    // The raw start is written directly so that it is not clamped against the old end before the
    // new end is set.
    startTimeValue = limitedStartTime

    endTimeInNanoseconds = limitedStartTime + duration
  }

  /**
   * Set the minimal supported length of a trimmed video section.
   */
  fun setMinimumVideoLength(value: Long, unit: TimeUnit) {
    minimalVideoLengthInNanoseconds = value.convert(unit, NANOSECONDS)
  }

  /**
   * Set the maximal supported length of a trimmed video section.
   */
  fun setMaximumVideoLength(value: Long, unit: TimeUnit) {
    maximumVideoLengthInNanoseconds = value.convert(unit, NANOSECONDS)
  }

  /**
   * A null feature means the value is not tied to a license and is always allowed.
   */
  final override fun isAllowedWithLicensed(feature: Feature?): Boolean = feature?.let { hasFeature(it) } ?: true

  companion object {

    /**
     * This value is used to say the end time or the maximum video length is not set.
     */
    const val UNSPECIFIED_LENGTH = -1L

    @JvmField
    val CREATOR: Parcelable.Creator<TrimSettings> = object : Parcelable.Creator<TrimSettings> {
      override fun newArray(size: Int): Array<TrimSettings?> = arrayOfNulls(size)
      override fun createFromParcel(source: Parcel): TrimSettings = TrimSettings(source)
    }

    /**
     * 500_000_000 ns is 0.5 s.
     */
    private const val MINIMAL_VIDEO_LENGTH = 500000000L
  }

  object Event {
    private const val CLASS = "TrimSettings"
    /**
     * Is emitted when the end time value is changed.
     */
    const val END_TIME = "$CLASS.END_TIME"
    /**
     * Is emitted when the maximum video length is changed.
     */
    const val MAX_TIME = "$CLASS.MAX_TIME"
    /**
     * Is emitted when the minimal video length is changed.
     */
    const val MIN_TIME = "$CLASS.MIN_TIME"
    /**
     * Is emitted when [TrimSettings.isMuted] or the end frame shifting state has changed.
     */
    const val MUTE_STATE = "$CLASS.MUTE_STATE"
    /**
     * Is emitted when the start time value is changed.
     */
    const val START_TIME = "$CLASS.START_TIME"
    /**
     * Is emitted when a state revert has happened.
     */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }
}
