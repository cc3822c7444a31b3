/*
 * Exports a still image tile by tile, one tile per processChunk call. onSaveStart sizes the output
 * bitmap from the crop and picks a square tile size from a pixel budget divided by the chain's
 * memory factor. Each chunk renders one tile at one output pixel per source pixel, reads it back
 * and paints it into place; the last chunk compresses the bitmap to the output stream.
 * onSaveFinish frees the bitmap and the region, also after a failure.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

/**
 * Renders the crop at full resolution in tiles that fit the GL limits, puts them together in a
 * bitmap and encodes it as [format].
 */
abstract class RoxImageSaver(
  saveOperation: RoxSaveOperation,
  private val format: Bitmap.CompressFormat
) : AbstractRoxSaver(saveOperation) {

  private lateinit var region: MultiRect
  private var result: Bitmap? = null
  private var tileSize = 1
  private var columns = 1
  private var tileCount = 1
  private var nextTile = 0
  private val readBuffer by lazy { GlFrameBufferTexture() }

  /** The quality passed to [Bitmap.compress]. */
  protected abstract val quality: Int

  override fun onSaveStart() {
    region = obtainExportRegion()
    val width = region.width().roundToInt().coerceAtLeast(1)
    val height = region.height().roundToInt().coerceAtLeast(1)
    result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // Each operation of the chain holds about [chainMemoryFactor] textures of the tile size.
    val pixelBudget = MAX_TILE_PIXELS / max(1f, saveOperation.chainMemoryFactor)
    // For example, a factor of 4 gives a budget of 4096*4096/4 pixels, which is a side of 2048
    // unless the GL limit is lower.
    tileSize = min(GlTexture.maxTextureSize, sqrt(pixelBudget).toInt()).coerceAtLeast(MIN_TILE_SIZE)
    columns = ceil(width / tileSize.toFloat()).toInt()
    tileCount = columns * ceil(height / tileSize.toFloat()).toInt()
  }

  override fun processChunk(): Boolean {
    val bitmap = result ?: return true
    // Tiles run row by row. A 5000 x 3000 crop with 2048-pixel tiles has 3 columns and 6 tiles,
    // and tile 5 starts at 4096, 2048 and is clipped to 5000, 3000.
    val x = (nextTile % columns) * tileSize
    val y = (nextTile / columns) * tileSize
    val tile = MultiRect.obtain(
      region.left + x, region.top + y,
      region.left + min(x + tileSize, bitmap.width), region.top + min(y + tileSize, bitmap.height)
    )
    val texture = saveOperation.requestResult(tile, 1f)
    tile.recycle()
    // getBitmap is called on a framebuffer texture, so any other result is first copied into
    // readBuffer.
    val buffer = texture as? GlFrameBufferTexture ?: readBuffer.also {
      it.changeSize(texture.textureWidth, texture.textureHeight)
      it.copyFrom(texture)
    }
    // When this throws, process still sees done as true, so onSaveFinish frees the bitmap.
    val tileBitmap = buffer.getBitmap() ?: throw OutOfMemoryError("Export tile does not fit in memory")
    Canvas(bitmap).drawBitmap(tileBitmap, x.toFloat(), y.toFloat(), null)
    tileBitmap.recycle()
    nextTile++
    progressState.setExportProgress(nextTile.toLong(), tileCount.toLong() + 1)
    // Progress counts tileCount + 1 steps, and the last step is the encode below.
    if (nextTile < tileCount) return false

    openOutputStream().use { bitmap.compress(format, quality, it) }
    return true
  }

  override fun onSaveFinish() {
    result?.recycle()
    result = null
    if (this::region.isInitialized) region.recycle()
  }

  companion object {
    private const val MAX_TILE_PIXELS = 4096f * 4096f
    private const val MIN_TILE_SIZE = 256
  }
}

/** Saves the result as JPEG at the quality of the save settings. */
class RoxSaverJPEG(saveOperation: RoxSaveOperation) : RoxImageSaver(saveOperation, Bitmap.CompressFormat.JPEG) {
  override val quality: Int
    get() = stateHandler.getStateModel(ly.img.android.pesdk.backend.model.state.SaveSettings::class.java).jpegQuality.coerceIn(1, 100)
}

/** Saves the result as PNG, keeping transparency. */
class RoxSaverPNG(saveOperation: RoxSaveOperation) : RoxImageSaver(saveOperation, Bitmap.CompressFormat.PNG) {
  /**
   * Bitmap.compress ignores quality for PNG, which is lossless.
   */
  override val quality: Int
    get() = 100
}
