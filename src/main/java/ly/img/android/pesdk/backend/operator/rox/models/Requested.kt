package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * What an operation is asked to render: the [region] of the image (in source pixels) at
 * [sourceSample] source pixels per output pixel, so the result is [width] x [height] pixels.
 */
interface Requested {
  val width: Int
  val height: Int
  val region: MultiRect
  /** The [region] in pixels of the sampled result. */
  val inTextureRegion: MultiRect
  val transformation: Transformation
  val isPreviewMode: Boolean
  val sourceSample: Float
}
