/*
 * Shader programs and the drawer that applies a filter asset's colors to a texture. Every program
 * shares one pass-through vertex shader and is driven in the same order: setProgramConfig picks
 * the input sampler kind, use() makes the program current, uniforms are set by name, and
 * blitToViewPort draws the whole viewport. GlFilterDrawer sends a lookup filter through
 * GlProgramLut and uploads the lookup bitmap only when the asset changes. It sends a duotone
 * filter through the duotone program, and when intensity is below 1 it mixes the unfiltered source
 * back in with a second, blended pass. Programs and textures are created lazily on first use, so
 * they are made on the thread that draws.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlFragmentShader
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlVertexShader
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.config.DuotoneFilterAsset
import ly.img.android.pesdk.backend.model.config.FilterAsset
import ly.img.android.pesdk.backend.model.config.LutColorFilterAsset
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBase_DuoTone

/**
 * Positions pass through without a matrix, so the drawn quad must already be in clip space; only
 * the xy of the texture coordinate reaches the fragment shader.
 */
private const val VERTEX_SOURCE = "attribute vec4 a_position;\n" +
  "attribute vec4 a_texCoord;\n" +
  "varying highp vec2 v_texCoord;\n" +
  "void main() {\n" +
  "    gl_Position = a_position;\n" +
  "    v_texCoord = a_texCoord.xy;\n" +
  "}"

/** A program over the whole viewport whose uniforms are set by name. */
internal abstract class RoxProgram(fragmentSource: String) : GlProgram(GlVertexShader(VERTEX_SOURCE), GlFragmentShader(fragmentSource)) {
  override fun onHandlesInvalid() {}

  /**
   * Binds the texture to texture unit slot and points the named sampler uniform at it, so two
   * images in one program need different slots.
   */
  fun setImage(name: String, texture: GlTexture, slot: Int) = texture.bindTexture(getUniform(name), slot)

  /**
   * glUniform writes to the current program, so this only works after use().
   */
  fun setFloat(name: String, value: Float) = GLES20.glUniform1f(getUniform(name), value)
}

/** The color adjustments of [ColorAdjustmentSettings] except clarity and sharpness. */
internal class GlProgramAdjustments : RoxProgram(
  "precision mediump float;\n" +
    "uniform #INPUT_TYPE u_image;\n" +
    "varying highp vec2 v_texCoord;\n" +
    "uniform float u_brightness;\n" +
    "uniform float u_contrast;\n" +
    "uniform float u_saturation;\n" +
    "uniform float u_gamma;\n" +
    "uniform float u_temperature;\n" +
    "uniform float u_exposure;\n" +
    "uniform float u_shadow;\n" +
    "uniform float u_highlight;\n" +
    "uniform float u_whites;\n" +
    "uniform float u_blacks;\n" +
    "const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);\n" +
    "void main() {\n" +
    "    vec4 color = texture2D(u_image, v_texCoord);\n" +
    "    vec3 c = color.rgb / max(color.a, 0.000001);\n" +
    "    c *= pow(2.0, u_exposure);\n" +
    "    float blackPoint = -u_blacks * 0.25;\n" +
    "    float whitePoint = 1.0 - u_whites * 0.25;\n" +
    "    c = (c - blackPoint) / (whitePoint - blackPoint);\n" +
    "    float luma = dot(c, LUMA);\n" +
    "    c += u_shadow * 0.125 * (1.0 - smoothstep(0.0, 0.5, luma));\n" +
    "    c += u_highlight * 0.25 * smoothstep(0.5, 1.0, luma);\n" +
    "    c += u_brightness * 0.3;\n" +
    "    c = (c - 0.5) * (1.0 + u_contrast) + 0.5;\n" +
    "    c = mix(vec3(dot(c, LUMA)), c, 1.0 + u_saturation);\n" +
    "    c += vec3(u_temperature, 0.0, -u_temperature) * 0.1;\n" +
    "    c = pow(clamp(c, 0.0, 1.0), vec3(1.0 / max(u_gamma, 0.01)));\n" +
    "    gl_FragColor = vec4(c * color.a, color.a);\n" +
    "}"
) {
  /**
   * Call after use(). The shader applies these in a fixed order on unpremultiplied color: exposure
   * scales by 2^exposure, blacks and whites stretch the levels, then come shadows, highlights,
   * brightness, contrast, saturation, temperature and gamma, and finally alpha is multiplied back
   * in. For example, exposure 1 doubles each channel, and blacks 0.4 with whites 0 sets the black
   * point to -0.1, so c becomes (c + 0.1) / 1.1.
   */
  fun setSettings(settings: ColorAdjustmentSettings) {
    setFloat("u_brightness", settings.brightness)
    setFloat("u_contrast", settings.contrast)
    setFloat("u_saturation", settings.saturation)
    setFloat("u_gamma", settings.gamma)
    setFloat("u_temperature", settings.temperature)
    setFloat("u_exposure", settings.exposure)
    setFloat("u_shadow", settings.shadow)
    setFloat("u_highlight", settings.highlight)
    setFloat("u_whites", settings.whites)
    setFloat("u_blacks", settings.blacks)
  }
}

/**
 * Maps colors through the lookup image of a [LutColorFilterAsset]: blue picks the tile, red and
 * green the position in it; neighbouring blue tiles are blended.
 */
internal class GlProgramLut : RoxProgram(
  "precision highp float;\n" +
    "uniform #INPUT_TYPE u_image;\n" +
    "uniform sampler2D u_lut;\n" +
    "varying highp vec2 v_texCoord;\n" +
    "uniform float u_intensity;\n" +
    "uniform float u_horizontalTiles;\n" +
    "uniform float u_verticalTiles;\n" +
    "uniform float u_tileSize;\n" +
    "vec2 tilePosition(float tile, vec3 c) {\n" +
    "    float row = floor(tile / u_horizontalTiles);\n" +
    "    float column = tile - row * u_horizontalTiles;\n" +
    "    vec2 inTile = (0.5 + c.rg * (u_tileSize - 1.0)) / u_tileSize;\n" +
    "    vec2 position = vec2((column + inTile.x) / u_horizontalTiles, (row + inTile.y) / u_verticalTiles);\n" +
    // The lookup bitmap is stored upside down: its top row is at t = 1.
    "    return vec2(position.x, 1.0 - position.y);\n" +
    "}\n" +
    "void main() {\n" +
    "    vec4 color = texture2D(u_image, v_texCoord);\n" +
    "    vec3 c = clamp(color.rgb / max(color.a, 0.000001), 0.0, 1.0);\n" +
    "    float blue = c.b * (u_horizontalTiles * u_verticalTiles - 1.0);\n" +
    "    float lower = floor(blue);\n" +
    "    float upper = min(lower + 1.0, u_horizontalTiles * u_verticalTiles - 1.0);\n" +
    "    vec3 mapped = mix(texture2D(u_lut, tilePosition(lower, c)).rgb, texture2D(u_lut, tilePosition(upper, c)).rgb, blue - lower);\n" +
    "    c = mix(c, mapped, u_intensity);\n" +
    "    gl_FragColor = vec4(c * color.a, color.a);\n" +
    "}"
)

/** Draws a texture through the filter of a [FilterAsset]; shared by the editor and the camera. */
class GlFilterDrawer internal constructor() {
  /**
   * Created on the first draw that needs them, so a drawer that never sees a duotone filter never
   * builds that program.
   */
  private val lutProgram by lazy { GlProgramLut() }
  private val duotoneProgram by lazy { object : GlProgramBase_DuoTone() {} }
  private val lutTexture by lazy { GlImageTexture().apply { setBehave(GLES20.GL_LINEAR) } }
  /**
   * The asset whose lookup bitmap is in lutTexture; it is compared with !=, so an equal asset
   * reuses the upload.
   */
  private var loadedLut: LutColorFilterAsset? = null

  /** True if [filter] changes colors at [intensity]. */
  fun hasEffect(filter: FilterAsset, intensity: Float) =
    intensity > 0f && (filter is LutColorFilterAsset || filter is DuotoneFilterAsset)

  /** Draws [source] over the whole current viewport; false if the filter can't be drawn yet. */
  fun draw(source: GlTexture, filter: FilterAsset, intensity: Float): Boolean {
    when (filter) {
      is LutColorFilterAsset -> {
        // Uploads only when the asset changes. If the asset's bitmap is not loaded yet, draw
        // returns false with nothing drawn, and the caller can try again later.
        if (loadedLut != filter) {
          val lut = filter.lutSource.bitmap ?: return false
          lutTexture.setBitmap(lut)
          loadedLut = filter
        }
        lutProgram.setProgramConfig(source.isExternalTexture())
        lutProgram.use()
        lutProgram.setImage("u_image", source, GLES20.GL_TEXTURE0)
        lutProgram.setImage("u_lut", lutTexture, GLES20.GL_TEXTURE1)
        lutProgram.setFloat("u_intensity", intensity)
        // Tile layout of the lookup image. With textureSize 512 and 8 by 8 tiles, each tile is 64
        // pixels wide. Blue 0.5 maps to tile 31.5, so tile 31 (row 3, column 7) and tile 32 are
        // sampled and blended half and half.
        lutProgram.setFloat("u_horizontalTiles", filter.horizontalTileCount.toFloat())
        lutProgram.setFloat("u_verticalTiles", filter.verticalTileCount.toFloat())
        lutProgram.setFloat("u_tileSize", filter.textureSize.toFloat() / filter.horizontalTileCount)
        lutProgram.blitToViewPort()
      }
      is DuotoneFilterAsset -> {
        val program = duotoneProgram
        program.setProgramConfig(source.isExternalTexture())
        program.use()
        program.setUniformImage(source)
        program.setUniformLight(color(filter.lightColor))
        program.setUniformDark(color(filter.darkColor))
        // The asset has no curve of its own: luminance maps straight onto the tones.
        program.setUniformIntensity(0f)
        program.blitToViewPort()
        // The duotone is drawn at full strength first; lower intensities then pull the original
        // back over it.
        if (intensity < 1f) blendOriginal(source, intensity)
      }
      else -> return false
    }
    return true
  }

  /**
   * Draws the source scaled by u_alpha, premultiplied alpha included, as the source half of the
   * blend.
   */
  private val blendProgram by lazy {
    object : RoxProgram(
      "precision mediump float;\n" +
        "uniform #INPUT_TYPE u_image;\n" +
        "uniform float u_alpha;\n" +
        "varying highp vec2 v_texCoord;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(u_image, v_texCoord) * u_alpha;\n" +
        "}"
    ) {}
  }

  /** Mixes the unfiltered [source] into the filtered result drawn before, for intensities below 1. */
  private fun blendOriginal(source: GlTexture, intensity: Float) {
    GLES20.glEnable(GLES20.GL_BLEND)
    // result = original * (1 - intensity) + filtered * intensity
    GLES20.glBlendColor(0f, 0f, 0f, intensity)
    // Source factor one keeps the shader's original*(1 - intensity), and the destination factor is
    // the constant alpha, which is intensity. At intensity 0.25 a pixel ends up as 0.75 of the
    // original plus 0.25 of the filtered color.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_CONSTANT_ALPHA)
    blendProgram.setProgramConfig(source.isExternalTexture())
    blendProgram.use()
    blendProgram.setImage("u_image", source, GLES20.GL_TEXTURE0)
    blendProgram.setFloat("u_alpha", 1f - intensity)
    blendProgram.blitToViewPort()
    // Blending is turned off again so later draws overwrite as before.
    GLES20.glDisable(GLES20.GL_BLEND)
  }

  /**
   * Splits an ARGB color int into 0..1 floats in RGBA order; a channel value of 128 becomes about
   * 0.502.
   */
  private fun color(color: Int) = floatArrayOf(
    Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f
  )
}
