package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * One video of a composition, placed in the composition's global time line. Global times run over
 * all parts in their order, each part contributing its trimmed duration.
 */
interface CompositionPart {
  val prevItem: CompositionPart?
  val nextItem: CompositionPart?
  val isLast: Boolean

  val videoSource: VideoSource
  val audioSource: AudioSource

  /** True if the part does not play its whole source. */
  val isTrimmed: Boolean

  /** Start of the part in the global time line. */
  val globalStartInNano: Long

  /** End of the part in the global time line. */
  val globalEndInNano: Long

  /** Duration of the source. */
  val durationInNano: Long

  /** Duration that the part plays. */
  val trimDurationInNano: Long

  /** Start of the played range, in source time. */
  var trimStartInNano: Long

  /** End of the played range, in source time. */
  var trimEndInNano: Long

  fun addListener(listener: CompositionPartUpdateListener)
  fun removeListener(listener: CompositionPartUpdateListener)

  /** Converts a global time into source time, limited to the trim range if [clamp] is true. */
  fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long, clamp: Boolean = false): Long

  /** Converts a source time into global time. */
  fun getGlobalPresentationTimeInNano(internalPresentationTimeInNano: Long): Long
}
