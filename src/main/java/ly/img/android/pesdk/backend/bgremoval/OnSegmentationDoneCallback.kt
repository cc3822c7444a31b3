package ly.img.android.pesdk.backend.bgremoval

import android.graphics.Bitmap

/**
 * No-op default for the segmentation-done callback.
 */
internal object OnSegmentationDoneCallback : (Bitmap, Boolean) -> Unit {
  /**
   * Do nothing
   */
  override fun invoke(segment: Bitmap, animation: Boolean) {
  }
}
