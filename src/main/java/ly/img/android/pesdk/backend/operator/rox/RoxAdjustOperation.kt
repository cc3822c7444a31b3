/*
 * Renders the color adjustments into its own frame buffer texture, which renderInto sizes to the
 * request. The program and texture are SetupInit values, created on the GL thread, and the
 * settings come from the state handler. While every adjustment is neutral it returns null without
 * requesting its source.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** Applies the color adjustments of [ColorAdjustmentSettings]; passes the source on while they are neutral. */
class RoxAdjustOperation : RoxGlOperation() {

  private val settings: ColorAdjustmentSettings by stateHandlerResolve()
  private val program by SetupInit { GlProgramAdjustments() }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }

  override val estimatedMemoryConsumptionFactor = 1f

  /**
   * Neutral means gamma at 1 and every other value at 0; a change in any one of them makes the
   * operation render.
   */
  private val isNeutral: Boolean
    get() = with(settings) {
      brightness == 0f && contrast == 0f && saturation == 0f && gamma == 1f && temperature == 0f &&
        exposure == 0f && shadow == 0f && highlight == 0f && whites == 0f && blacks == 0f
    }

  override fun doOperation(requested: Requested): GlTexture? {
    if (isNeutral) return null
    // The source is requested only once the adjustments are known to change the image.
    val source = requestSourceAsTexture(requested)
    return renderInto(resultTexture, requested) {
      program.setProgramConfig(source.isExternalTexture())
      // The config is set from the source's external-texture flag before use() binds the program;
      // the uniforms follow on the bound program.
      program.use()
      program.setImage("u_image", source, GLES20.GL_TEXTURE0)
      program.setSettings(settings)
      program.blitToViewPort()
    }
  }
}
