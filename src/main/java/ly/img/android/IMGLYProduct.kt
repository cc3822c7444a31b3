package ly.img.android

/**
 * The two editors: photos (PESDK) and videos (VESDK). What a product may do comes from the licence
 * that the host app supplies; none is supplied here, so no feature is unlocked.
 */
enum class IMGLYProduct {
  UNKNOWN,
  PESDK,
  VESDK;

  /** The features of the host app's licence for this product. */
  private val licensedFeatures: Set<Feature> = emptySet()

  fun hasFeature(feature: Feature) = feature in licensedFeatures

  /** Without a licence the export carries the watermark and the preview the branding. */
  fun hasWatermark() = licensedFeatures.isEmpty()

  fun hasBranding() = licensedFeatures.isEmpty()
}
