/*
 * Renders the source once through a sharpness program into its own framebuffer texture when the
 * sharpness setting is non-zero. At zero it returns null, so the next operation reads the source
 * straight through.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_Sharpness
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** Sharpens by [ColorAdjustmentSettings.sharpness], or softens for values below 0. */
class RoxSharpnessOperation : RoxGlOperation() {

  private val settings: ColorAdjustmentSettings by stateHandlerResolve()
  private val program by SetupInit { object : GlProgramBase_Sharpness() {} }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }

  /**
   * Counts resultTexture, one texture of the requested size.
   */
  override val estimatedMemoryConsumptionFactor = 1f

  override fun doOperation(requested: Requested): GlTexture? {
    val sharpness = settings.sharpness
    if (sharpness == 0f) return null
    val source = requestSourceAsTexture(requested)
    return renderInto(resultTexture, requested) {
      program.setProgramConfig(source.isExternalTexture())
      program.use()
      program.setUniformImage(source)
      program.setUniformSharpness(sharpness)
      // One texel step for the filter: a source 1000 pixels wide gives 0.001.
      program.setUniformPixelDimension(1f / source.textureWidth, 1f / source.textureHeight)
      program.blitToViewPort()
    }
  }
}
