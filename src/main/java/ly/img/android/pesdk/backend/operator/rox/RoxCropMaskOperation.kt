package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Masks the image to the shape of the crop aspect. The crop aspects (CropAspectAsset) are all
 * rectangles, which [RoxLayerCombineOperation] cuts exactly, so the source passes unchanged; the
 * chain after it is rendered again when the aspect changes or an export starts.
 */
class RoxCropMaskOperation : RoxGlOperation() {

  override val estimatedMemoryConsumptionFactor = 0f

  override fun doOperation(requested: Requested): GlTexture? = null
}
