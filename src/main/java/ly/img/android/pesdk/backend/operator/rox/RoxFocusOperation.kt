/*
 * Blurs the image outside a focus shape in two passes. The first pass reads the source into
 * passTexture with a horizontal delta, and the second reads passTexture into resultTexture with a
 * vertical delta. Each pass routes its input through the shared mip map and picks the program by
 * focus mode. It sets the focus geometry in relative image coordinates, plus a conversion from the
 * requested region, so a region blurs as it would inside the whole image. No focus mode, or an
 * intensity of 0 or less, returns null without requesting the source.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_GaussianBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_LinearBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_MirroredBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_RadialBlur
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Blurs the image outside the focus of [FocusSettings], in a horizontal and a vertical pass. The
 * focus is given relative to the whole image, so any region of it renders the same.
 */
class RoxFocusOperation : RoxGlOperation() {

  private val settings: FocusSettings by stateHandlerResolve()
  private val showState: EditorShowState by stateHandlerResolve()

  private val radialProgram by SetupInit { object : GlProgramBase_RadialBlur() {} }
  private val linearProgram by SetupInit { object : GlProgramBase_LinearBlur() {} }
  private val mirroredProgram by SetupInit { object : GlProgramBase_MirroredBlur() {} }
  private val gaussianProgram by SetupInit { object : GlProgramBase_GaussianBlur() {} }
  /**
   * Shared by both passes; setSource points it at the current pass input before each render.
   */
  private val mipMap by SetupInit { GlVirtualMipMapTexture() }
  private val passTexture by SetupInit { GlFrameBufferTexture() }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }

  /** The mip map atlas (twice the size), the first pass and the result. */
  override val estimatedMemoryConsumptionFactor = 4f

  override fun doOperation(requested: Requested): GlTexture? {
    val mode = settings.focusMode
    val intensity = settings.intensity
    if (mode == FocusSettings.MODE.NO_FOCUS || intensity <= 0f) return null
    val source = requestSourceAsTexture(requested)

    val image = showState.imageRect
    val width = image.width().toFloat()
    val height = image.height().toFloat()
    // Example: region 0,0 to 100,50 of a 200 x 100 image gives imageArea left 0, top 1, right 2,
    // bottom -1. The image spans two region widths to the right and two region heights downward.
    val region = requested.region
    // Where the whole image lies in the texture coordinates of the region (v counts upwards).
    val imageArea = RectF(
      -region.left / region.width(),
      1f + region.top / region.height(),
      (width - region.left) / region.width(),
      1f - (height - region.top) / region.height()
    )
    // The shorter side scales the focus radii, and the longer side scales the blur. Intensity 0.5
    // on a 4000 x 3000 image gives 0.5 * 0.04 * 4000 = 80.
    val unit = min(width, height)
    val blurRadius = intensity * MAX_BLUR * max(width, height)

    var input: GlTexture = source
    // Pass 0 blurs across with delta (1, 0) into passTexture; pass 1 blurs that result along with
    // delta (0, 1) into resultTexture.
    for (pass in 0..1) {
      mipMap.setSource(input, input.textureWidth, input.textureHeight)
      val target = if (pass == 0) passTexture else resultTexture
      renderInto(target, requested) {
        // The program is set up inside the recording, after the target is bound, with 1 /
        // sourceSample as the pixel scale.
        val program = setupProgram(mode, imageArea, 1f / requested.sourceSample, blurRadius, unit, width, height)
        setTextureUniforms(program, input, if (pass == 0) 1f else 0f, if (pass == 0) 0f else 1f)
        program.blitToViewPort()
      }
      input = target
    }
    // Both passes always run, so the final pass's target is the result.
    return resultTexture
  }

  private fun setupProgram(mode: FocusSettings.MODE, imageArea: RectF, pixelScale: Float, blurRadius: Float, unit: Float, width: Float, height: Float): GlProgram {
    val x = settings.focusX
    val y = settings.focusY
    // focusAngle is in degrees; cos and sin give the unit direction of the focus line.
    val angle = Math.toRadians(settings.focusAngle.toDouble())
    val alongX = cos(angle).toFloat()
    val alongY = sin(angle).toFloat()
    // The radii in image widths, the unit of relative sizes.
    val inner = settings.focusInnerRadius * unit / width
    // Example: inner 0.2 and outer 0.4 on a 4000 x 3000 image give inner 0.2 * 3000 / 4000 = 0.15
    // and gradient 0.15. The floor keeps the gradient above zero when outer is at or below inner.
    val gradient = max((settings.focusOuterRadius - settings.focusInnerRadius) * unit / width, 0.0001f)
    // Any mode other than radial, linear and mirrored draws with the gaussian program.
    val program: GlProgram = when (mode) {
      FocusSettings.MODE.RADIAL -> radialProgram
      FocusSettings.MODE.LINEAR -> linearProgram
      FocusSettings.MODE.MIRRORED -> mirroredProgram
      else -> gaussianProgram
    }
    // The conversion gets the image area and pixel scale before use(); the uniforms below are set
    // after it, on the program now in use.
    program.setConversion(imageArea, pixelScale)
    program.use()
    when (program) {
      is GlProgramBase_RadialBlur -> {
        program.setUniformBlurRadius(blurRadius)
        program.setUniformStartPosition(x, y)
        program.setUniformSize(inner)
        program.setUniformGradientSize(gradient)
      }
      is GlProgramBase_LinearBlur -> {
        // Sharp on the inner side of the line, blurred from the inner to the outer radius.
        val innerPx = settings.focusInnerRadius * unit
        // The outer distance stays at least one pixel past the inner one.
        val outerPx = max(settings.focusOuterRadius * unit, innerPx + 1f)
        program.setUniformBlurRadius(blurRadius)
        // Both points move off the focus point along the normal (-sin, cos) of the angle, by pixel
        // distances turned into relative x and y. At angle 0 only y shifts, by innerPx / height.
        program.setUniformStartPosition(x - alongY * innerPx / width, y + alongX * innerPx / height)
        program.setUniformEndPosition(x - alongY * outerPx / width, y + alongX * outerPx / height)
      }
      is GlProgramBase_MirroredBlur -> {
        program.setUniformBlurRadius(blurRadius)
        program.setUniformStartPosition(x, y)
        // The end point lies one unit, the shorter side, from the focus point in the angle's
        // direction.
        program.setUniformEndPosition(x + alongX * unit / width, y + alongY * unit / height)
        program.setUniformSize(inner)
        program.setUniformGradientSize(gradient)
      }
      is GlProgramBase_GaussianBlur -> program.setUniformBlurRadius(blurRadius)
    }
    return program
  }

  private fun setTextureUniforms(program: GlProgram, input: GlTexture, deltaX: Float, deltaY: Float) {
    val texWidth = input.textureWidth.toFloat()
    val texHeight = input.textureHeight.toFloat()
    // All four programs get the same inputs: the mip map as image, the pass direction, the input's
    // texture size and a zero offset.
    when (program) {
      is GlProgramBase_RadialBlur -> program.run {
        setUniformImage(mipMap); setUniformDelta(deltaX, deltaY); setUniformTexSize(texWidth, texHeight); setOffset(0f, 0f, 0f, 0f)
      }
      is GlProgramBase_LinearBlur -> program.run {
        setUniformImage(mipMap); setUniformDelta(deltaX, deltaY); setUniformTexSize(texWidth, texHeight); setOffset(0f, 0f, 0f, 0f)
      }
      is GlProgramBase_MirroredBlur -> program.run {
        setUniformImage(mipMap); setUniformDelta(deltaX, deltaY); setUniformTexSize(texWidth, texHeight); setOffset(0f, 0f, 0f, 0f)
      }
      is GlProgramBase_GaussianBlur -> program.run {
        setUniformImage(mipMap); setUniformDelta(deltaX, deltaY); setUniformTexSize(texWidth, texHeight); setOffset(0f, 0f, 0f, 0f)
      }
    }
  }

  companion object {
    /** The blur radius at full intensity, relative to the longer image side. */
    private const val MAX_BLUR = 0.04f
  }
}
