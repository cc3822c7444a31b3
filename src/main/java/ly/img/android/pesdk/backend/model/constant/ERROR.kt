package ly.img.android.pesdk.backend.model.constant

import ly.img.android.Feature
import ly.img.android.IMGLYProduct

/**
 * The errors that the editor raises on purpose.
 */
object ERROR {
  /** Stops a tool whose [feature] no product's licence includes. */
  @JvmStatic
  fun throwIfNotAvailableFeature(feature: Feature?) {
    if (feature != null && IMGLYProduct.values().none { it.hasFeature(feature) }) {
      throw IllegalStateException("Your licence doesn't include the feature $feature")
    }
  }
}
