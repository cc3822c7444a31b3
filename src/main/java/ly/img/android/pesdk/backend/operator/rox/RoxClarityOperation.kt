/*
 * Runs the clarity shader over the source into its own frame buffer texture. With clarity at 0 it
 * returns null without requesting the source. Otherwise it gives the shader the clarity value, the
 * size of one source pixel in texture units, and an identity color matrix with a zero offset, so
 * the program's color transform leaves colors as they are.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.Matrix
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_Clarity
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** Strengthens (or softens) the local contrast of the mid tones by [ColorAdjustmentSettings.clarity]. */
class RoxClarityOperation : RoxGlOperation() {

  private val settings: ColorAdjustmentSettings by stateHandlerResolve()
  private val program by SetupInit { object : GlProgramBase_Clarity() {} }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }
  /**
   * A 4x4 identity, built once and reused for every render.
   */
  private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

  override val estimatedMemoryConsumptionFactor = 1f

  override fun doOperation(requested: Requested): GlTexture? {
    val clarity = settings.clarity
    if (clarity == 0f) return null
    val source = requestSourceAsTexture(requested)
    return renderInto(resultTexture, requested) {
      program.setProgramConfig(source.isExternalTexture())
      program.use()
      program.setUniformImage(source)
      program.setUniformClarity(clarity)
      // One texel step: a 1000 x 500 source gives 0.001 by 0.002.
      program.setUniformPixelDimension(1f / source.textureWidth, 1f / source.textureHeight)
      program.setUniformColorMatrix(identity)
      program.setUniformColorOffset(0f, 0f, 0f, 0f)
      program.blitToViewPort()
    }
  }
}
