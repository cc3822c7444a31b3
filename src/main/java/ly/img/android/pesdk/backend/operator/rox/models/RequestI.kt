package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A request that is still being built; every setter returns the request itself. */
interface RequestI : Recyclable {
  fun setRegion(x: Float, y: Float, width: Float, height: Float): RequestI
  fun setRegion(rect: MultiRect): RequestI
  /** Sets the sampling first, then the region widened by [offset] output pixels on each side. */
  fun setRegion(x: Float, y: Float, width: Float, height: Float, sourceSample: Float, offset: Int): RequestI
  fun setRegion(rect: MultiRect, sourceSample: Float, offset: Int): RequestI
  fun concatTransformation(matrix: Transformation): RequestI
  fun setTransformation(matrix: Transformation): RequestI
  fun setIsPreviewMode(previewMode: Boolean): RequestI
  fun setSourceScale(sourceResize: Float): RequestI
  fun setSourceSampling(sourceResize: Float): RequestI
  fun asRequested(): Requested
}
