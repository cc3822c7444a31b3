/*
 * Draws dabs of a round, soft-edged brush, either onto an Android Canvas with a cached
 * radial-gradient bitmap or through OpenGL with a framebuffer texture and a brush draw program.
 * The constructor derives one per-dab alpha from the radius, step spacing and hardness, shared by
 * both paths. On the GL path, setupForGlIfNeeded must run before getBrushGlProgram, which
 * otherwise throws. correctBounds widens a dirty rectangle by the dab's extent.
 */
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.opengl.GLES20
import kotlin.math.ceil
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBrushDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBrushRadialBrushFace
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.UnusedBitmapPool

/**
 * @suppress
 */
class BrushDrawer(
  private val brush: Brush,
  private val relativeContext: RelativeContext
) {

  private var brushTexture: GlTexture? = null
  private var glProgramBrushDraw: GlProgramBrushDraw? = null
  /**
   * Absolute radius, subtracted from a dab's position so the bitmap drawn in draw is centred on
   * the point; both axes use the same value.
   */
  private val xAbsoluteOffset = relativeContext.toAbsoluteSize(brush.radius)
  private val yAbsoluteOffset = relativeContext.toAbsoluteSize(brush.radius)
  /**
   * Lazy, so the bitmap is built on the first draw call rather than at construction.
   */
  private val brushBitmap by lazy { createRadialBrushFaceBitmap() }
  private var needGlSetup = true
  /**
   * Alpha per dab in 0..255, also passed to the shader as stepAlpha / 255f.
   */
  private val stepAlpha: Int
  private val brushPaint: Paint

  init {
    val ptStepSize = butMin(brush.stepSize, relativeContext.toRelativeSize(1.0))
    // Dabs per radius at this spacing; e.g. radius 0.1 and step 0.01 give dist 5.
    val dist = brush.radius / (ptStepSize * 2.0)
    // Softer brushes get a wider band; with dist 5 and hardness 0.5, bandSize is 5 * 0.5 + 1 =
    // 3.5.
    val bandSize = dist.let { it * (1.0 - brush.hardness) } + 1.0
    // ceil(255 / 3.5) = 73, so more overlapping dabs each get lower alpha; hardness 1 gives
    // bandSize 1 and alpha 255.
    this.stepAlpha = ceil(255 / (bandSize)).toInt()

    brushPaint = Paint()
    brushPaint.isAntiAlias = true
    brushPaint.isFilterBitmap = true
    brushPaint.alpha = stepAlpha
  }

  /**
   * Prepares the brush draw program with the brush texture and its uniforms.
   *
   * @return the hopefully preprepared gl program.
   */
  fun getBrushGlProgram(): GlProgram {
    // Fails fast when setupForGlIfNeeded has not created the program yet.
    val glProgramBrushDraw = glProgramBrushDraw
        ?: throw RuntimeException("Call setupForGlIfNeeded()")

    glProgramBrushDraw.use()

    glProgramBrushDraw.setUniformImage(brushTexture)
    glProgramBrushDraw.setUniformStepAlpha(stepAlpha / 255f)
    // Size is the diameter in pixels, twice the relative radius.
    glProgramBrushDraw.setUniformBrushSize(
      relativeContext.toAbsoluteSize(brush.radius * 2).toFloat()
    )

    return glProgramBrushDraw
  }

  /**
   * If not setup before call it and generate all needed gl ressources.
   */
  fun setupForGlIfNeeded() {
    if (needGlSetup) {
      // The flag is cleared first, so any later call skips creation entirely.
      needGlSetup = false
      brushTexture = GlFrameBufferTexture().apply {
        setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        createRadialBrushFaceGl(this)
      }
      glProgramBrushDraw = GlProgramBrushDraw()
    }
  }

  private fun createRadialBrushFaceGl(glFrameBufferTexture: GlFrameBufferTexture) {
    val halfSize = butMax(relativeContext.toAbsoluteSize(brush.radius).toFloat(), 4096f)
    val progRadialFace = GlProgramBrushRadialBrushFace()
    val ptStepSize = halfSize


    // The texture is square, with each side set to the rounded halfSize value.
    glFrameBufferTexture.changeSize(ptStepSize.roundToInt(), ptStepSize.roundToInt())
    try {
      // Records into the framebuffer texture; stopRecord sits in finally so recording ends even
      // when drawing throws, and the exception is only printed.
      glFrameBufferTexture.startRecord(true, 0)
      progRadialFace.use()
      progRadialFace.setUniformHardness(brush.hardness.toFloat())
      progRadialFace.setUniformColor(1f, 1f, 1f, 1f)
      progRadialFace.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      glFrameBufferTexture.stopRecord()
    }
  }

  /**
   * In this function we create a circle bitmap shader with a smooth edge.
   */
  private fun createRadialBrushFaceBitmap(): Bitmap {
    val halfSize = butMax(relativeContext.toAbsoluteSize(brush.radius).toFloat(), 2048f)
    val radialBrushFaceBitmap =
      UnusedBitmapPool.get().createBitmap(
        (2.0 * halfSize).roundToInt(),
        (2.0 * halfSize).roundToInt(),
        Bitmap.Config.ARGB_8888
      )
    val c = Canvas(radialBrushFaceBitmap)
    val paint = Paint()
    paint.style = Paint.Style.FILL
    paint.isAntiAlias = true
    // Opaque white out to the hardness fraction of the radius, then fading to fully transparent
    // white at the edge; hardness 0.8 keeps the inner 80% solid.
    paint.shader = RadialGradient(
      halfSize,
      halfSize,
      halfSize,
      intArrayOf(0xFFFFFFFFL.toInt(), 0xFFFFFF),
      floatArrayOf(brush.hardness.toFloat(), 1f),
      Shader.TileMode.CLAMP
    )
    c.drawCircle(
      halfSize,
      halfSize,
      halfSize,
      paint
    )
    return radialBrushFaceBitmap
  }

  /**
   * Draw the brush to a on screen canvas fast and with a good quality.
   */
  internal fun draw(canvas: Canvas?, x: Double, y: Double) {
    // A null canvas draws nothing; the offsets shift the bitmap's top-left corner so the dab's
    // centre lands at (x, y).
    canvas?.drawBitmap(
      brushBitmap,
      (relativeContext.toAbsoluteX(x) - xAbsoluteOffset).toFloat(),
      (relativeContext.toAbsoluteY(y) - yAbsoluteOffset).toFloat(),
      brushPaint
    )
  }

  /**
   * Calculates the area of a dab and the get the smallest surrounding rectangle that could contains
   * all pixel that are changed by applying this brush.
   */
  internal fun correctBounds(bounds: RectF) {
    val extraPadding = 1.0
    // Grows by offset plus 1 px on left and top, and by diameter minus offset plus 1 px on right
    // and bottom; with absolute radius 10, left 100 becomes 89 and right 200 becomes 211.
    bounds.set(
      (bounds.left - extraPadding - xAbsoluteOffset).toFloat(),
      (bounds.top - extraPadding - yAbsoluteOffset).toFloat(),
      (bounds.right + extraPadding + (relativeContext.toAbsoluteSize(brush.radius * 2.toDouble()) - xAbsoluteOffset)).toFloat(),
      (bounds.bottom + extraPadding + (relativeContext.toAbsoluteSize(brush.radius * 2.toDouble()) - yAbsoluteOffset)).toFloat()
    )
  }
}
