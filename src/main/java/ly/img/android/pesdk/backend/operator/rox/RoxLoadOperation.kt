package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * The start of the chain: the source image as a texture. The preview reads a down scaled copy of
 * the whole image; an export decodes the requested region at the requested size.
 */
class RoxLoadOperation : RoxGlOperation() {

  private val loadState: LoadState by stateHandlerResolve()
  private val showState: EditorShowState by stateHandlerResolve()

  private val previewImage by SetupInit { GlImageTexture().apply { setBehave(GLES20.GL_LINEAR) } }
  private val exportImage by SetupInit { GlImageTexture().apply { setBehave(GLES20.GL_LINEAR) } }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }

  @Volatile
  private var pendingPreview: Bitmap? = null
  private var hasPreview = false

  override val estimatedMemoryConsumptionFactor = 1f

  override fun glSetup(): Boolean {
    hasPreview = false
    return true
  }

  /** Decodes the preview image of the current source; runs on a worker thread. */
  fun uploadImageToTexture() {
    val bitmap = decodePreview() ?: return
    synchronized(this) { pendingPreview = bitmap }
    flagAsDirty()
  }

  private fun decodePreview(): Bitmap? {
    val source = loadState.imageSource ?: return null
    val size = loadState.sourceSize
    if (size.width <= 0 || size.height <= 0) return null
    val scale = min(1f, min(PREVIEW_SIZE, GlTexture.maxTextureSize).toFloat() / max(size.width, size.height))
    return source.getBitmap((size.width * scale).roundToInt().coerceAtLeast(1), (size.height * scale).roundToInt().coerceAtLeast(1), true)
  }

  override fun doOperation(requested: Requested): GlTexture {
    val result = resultTexture
    result.changeSize(requested.width, requested.height)
    val image = showState.imageRect
    val camera = previewTexture
    if (loadState.imageSource == null && camera != null) {
      // The camera preview stands in for a source image.
      result.copyChunkOf(camera, RectF(0f, 0f, camera.textureWidth.toFloat(), camera.textureHeight.toFloat()))
      return result
    }
    val texture = if (requested.isPreviewMode) loadPreview() else exportTexture(requested)
    if (texture == null) {
      // No source (yet): an empty image; the image rect event loads it once it is there.
      result.startRecord(true)
      result.stopRecord()
      return result
    }
    // The region in pixels of the texture, which shows the whole image or the decoded part.
    val source = if (requested.isPreviewMode) RectF(0f, 0f, image.width().toFloat(), image.height().toFloat()) else decodedRegion
    val scaleX = texture.textureWidth / source.width()
    val scaleY = texture.textureHeight / source.height()
    val region = requested.region
    result.copyChunkOf(
      texture,
      RectF((region.left - source.left) * scaleX, (region.top - source.top) * scaleY, (region.right - source.left) * scaleX, (region.bottom - source.top) * scaleY)
    )
    return result
  }

  private fun loadPreview(): GlTexture? {
    val bitmap = pendingPreview ?: if (!hasPreview) decodePreview() else null
    if (bitmap != null) {
      synchronized(this) { if (pendingPreview === bitmap) pendingPreview = null }
      previewImage.setBitmap(bitmap)
      bitmap.recycle()
      hasPreview = true
    }
    return previewImage.takeIf { hasPreview }
  }

  private val decodedRegion = RectF()

  /** Decodes the part of [requested] that lies in the image, at the requested sampling. */
  private fun exportTexture(requested: Requested): GlTexture? {
    val source = loadState.imageSource ?: return null
    val image = showState.imageRect
    if (!decodedRegion.setIntersect(requested.region, RectF(image))) return null
    val width = (decodedRegion.width() / requested.sourceSample).roundToInt().coerceAtLeast(1)
    val height = (decodedRegion.height() / requested.sourceSample).roundToInt().coerceAtLeast(1)
    val bitmap = source.getBitmap(RectF(decodedRegion), RectF(0f, 0f, width.toFloat(), height.toFloat())) ?: return null
    exportImage.setBitmap(bitmap)
    bitmap.recycle()
    return exportImage
  }

  companion object {
    /** The longest side of the preview image. */
    private const val PREVIEW_SIZE = 2048

    /** The camera preview, the source while the camera is shown. */
    @Volatile
    var previewTexture: GlFrameBufferTexture? = null
  }
}
