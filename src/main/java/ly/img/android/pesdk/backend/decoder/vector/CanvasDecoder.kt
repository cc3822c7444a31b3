package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VectorDecoder
import ly.img.android.pesdk.backend.decoder.decodedBitmap
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * Decodes a [CanvasDecoderDrawable] class: an instance of it draws the image, scaled from its own
 * size to the requested one. The instance is made with (Context, variant), (Context) or no arguments,
 * whichever the class has first.
 */
class CanvasDecoder(
  private val context: Context,
  private val canvasClass: Class<out CanvasDecoderDrawable>,
  private val variant: Int?
) : VectorDecoder(context.resources, ImageSource.SOURCE_TYPE.CANVAS) {

  @Volatile
  private var drawable: CanvasDecoderDrawable? = null

  private fun drawable(): CanvasDecoderDrawable = drawable ?: synchronized(this) {
    drawable ?: createDrawable().also { drawable = it }
  }

  private fun createDrawable(): CanvasDecoderDrawable {
    if (variant != null) {
      constructorOf(Context::class.java, Int::class.javaPrimitiveType!!)?.let { return it.newInstance(context, variant) }
    }
    constructorOf(Context::class.java)?.let { return it.newInstance(context) }
    return canvasClass.getDeclaredConstructor().newInstance()
  }

  private fun constructorOf(vararg types: Class<*>) = try {
    canvasClass.getDeclaredConstructor(*types).also { it.isAccessible = true }
  } catch (e: NoSuchMethodException) {
    null
  }

  /** The drawing changed: a new instance draws (and measures) it next time. */
  fun invalidate() {
    drawable = null
    resetSize()
  }

  override fun decodeSize(): ImageSize = drawable().size

  override fun decodeAsBitmap(width: Int, height: Int, cropRect: RectF?, shapeState: DrawableState?): Bitmap? {
    val drawable = drawable()
    val size = drawable.size
    if (size.width <= 0 || size.height <= 0) return null
    return decodedBitmap(width, height, cropRect) {
      scale(width / size.width.toFloat(), height / size.height.toFloat())
      drawable.draw(this)
    }
  }
}
