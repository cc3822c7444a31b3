package ly.img.android.pesdk.backend.model

/**
 * Told when the trim of a [CompositionPart] changes.
 */
interface CompositionPartUpdateListener {
  fun onCompositionPartTrimUpdated(part: CompositionPart)
}
