package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture

/**
 * The last step of the camera preview: draws its input to the screen, or into
 * [outputBufferTexture] if [offsets] is set.
 */
abstract class GlScreenOperation : GlOperation() {

  abstract fun doOperation(sourceTexture: GlTexture, offsets: Boolean, outputBufferTexture: GlFrameBufferTexture?): GlTexture?

  /** Draws [texture] to the bound target, the screen. */
  override fun doOperation(texture: GlTexture): GlTexture? = doOperation(texture, false, null)
}
