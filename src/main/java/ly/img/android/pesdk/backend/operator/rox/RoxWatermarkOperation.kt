/*
 * Overlays a watermark bitmap on the result of the chain. doOperation places the watermark in the
 * crop rectangle from the transform settings and uploads the decoded bitmap only while
 * textureIsValid is false. It then either returns the source unchanged, when the placement misses
 * the requested region, or draws the source and the watermark into resultTexture. The invalidate
 * methods flag the chain dirty, and those that also clear textureIsValid make the next render
 * decode the bitmap again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws the image of [WatermarkSettings] over the result, placed in the crop: its long side and
 * its distance from the edges are relative to the shorter crop side.
 */
class RoxWatermarkOperation : RoxGlOperation() {

  private val settings: WatermarkSettings by stateHandlerResolve()
  private val transformSettings: TransformSettings by stateHandlerResolve()

  private val program by SetupInit { GlProgramShapeDraw() }
  private val shape by SetupInit { GlRect(false) }
  private val watermarkTexture by SetupInit { GlImageTexture().apply { setBehave(GLES20.GL_LINEAR) } }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }

  @Volatile
  private var textureIsValid = false

  override val estimatedMemoryConsumptionFactor = 1f

  override fun glSetup(): Boolean {
    // After a new GL setup the bitmap has to be uploaded again.
    textureIsValid = false
    return true
  }

  /**
   * Placement changes keep the uploaded texture and only render again.
   */
  fun invalidatePosition() = flagAsDirty()

  /** The watermark is decoded again at its new size. */
  fun invalidateImageSize() {
    textureIsValid = false
    flagAsDirty()
  }

  fun invalidateImageSource() {
    textureIsValid = false
    flagAsDirty()
  }

  override fun doOperation(requested: Requested): GlTexture? {
    val watermark = settings.watermark ?: return null
    // The rect comes from a pool; both exits below recycle it before returning.
    val crop = transformSettings.getCropRect(MultiRect.obtain())
    val unit = min(crop.width(), crop.height())
    val longSide = settings.size * unit
    val inset = settings.inset * unit

    if (!textureIsValid) {
      // Decoded at the size of the full resolution result, so export and preview share it.
      val decodeSize = min(longSide.roundToInt().coerceAtLeast(1), MAX_SIZE)
      val bitmap = watermark.getBitmap(decodeSize, decodeSize, true)
      if (bitmap == null) {
        crop.recycle()
        return null
      }
      watermarkTexture.setBitmap(bitmap)
      bitmap.recycle()
      textureIsValid = true
    }

    // Scales the texture's long side to longSide, so a texture capped at MAX_SIZE is stretched up.
    // For example, a crop of 4000 x 3000 with size 0.2 and inset 0.05 gives longSide 600 and inset
    // 150; a 600 x 300 texture aligned TOP_RIGHT on a crop starting at 0,0 lands at left 3250, top
    // 150.
    val scale = longSide / max(watermarkTexture.width, watermarkTexture.height)
    val width = watermarkTexture.width * scale
    val height = watermarkTexture.height * scale
    val left = when (settings.alignment) {
      WatermarkSettings.Alignment.TOP_LEFT, WatermarkSettings.Alignment.BOTTOM_LEFT -> crop.left + inset
      WatermarkSettings.Alignment.TOP_RIGHT, WatermarkSettings.Alignment.BOTTOM_RIGHT -> crop.right - inset - width
      WatermarkSettings.Alignment.CENTER -> crop.centerX() - width / 2f
    }
    val top = when (settings.alignment) {
      WatermarkSettings.Alignment.TOP_LEFT, WatermarkSettings.Alignment.TOP_RIGHT -> crop.top + inset
      WatermarkSettings.Alignment.BOTTOM_LEFT, WatermarkSettings.Alignment.BOTTOM_RIGHT -> crop.bottom - inset - height
      WatermarkSettings.Alignment.CENTER -> crop.centerY() - height / 2f
    }
    crop.recycle()
    val placement = RectF(left, top, left + width, top + height)

    val source = requestSourceAsTexture(requested)
    // With no overlap the source goes on as it is, which saves a render pass.
    if (!RectF.intersects(placement, requested.region)) return source
    return renderInto(resultTexture, requested) {
      program.setProgramConfig(source.isExternalTexture())
      program.use()
      program.setUniformImage(source)
      program.blitToViewPort()

      GLES20.glEnable(GLES20.GL_BLEND)
      // Blending for premultiplied colors: the watermark is added on top, and what lies under it
      // is dimmed by its alpha.
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
      // The watermark is an image texture, never an external one.
      program.setProgramConfig(false)
      shape.setShape(placement, null, requested.region)
      shape.enable(program)
      program.setUniformImage(watermarkTexture)
      shape.draw()
      shape.disable()
      GLES20.glDisable(GLES20.GL_BLEND)
    }
  }

  companion object {
    /** The longest side the watermark is decoded at. */
    private const val MAX_SIZE = 2048
  }
}
