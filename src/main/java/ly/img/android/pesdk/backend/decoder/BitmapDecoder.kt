/*
 * Reads an image's size and EXIF rotation lazily, each at most once, and decodes it subsampled and
 * scaled to a requested size. Every read opens its own stream from inputStream: once for the
 * bounds, once for EXIF and once per decode. decodeAsBitmap picks the largest power-of-two sample
 * size that keeps both sides at or above the target. It returns that bitmap directly when the
 * bitmap already fits and no crop is asked for; otherwise it draws it into decodedBitmap.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import java.io.IOException
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * Decodes pixel images (JPEG, PNG, WEBP, BMP, HEIC and the first frame of a GIF) with [BitmapFactory],
 * subsampled to the smallest power of two that still covers the requested size.
 */
class BitmapDecoder : Decoder {
  constructor(resources: Resources, resourceId: Int) : super(resources, resourceId)
  constructor(resources: Resources, uri: Uri) : super(resources, uri)

  private val rawSize: ImageSize by lazy {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(options)
    // A zero size marks a stream that could not be read, and decodeAsBitmap then returns null.
    if (options.outWidth > 0 && options.outHeight > 0) ImageSize(options.outWidth, options.outHeight) else ImageSize.ZERO
  }

  private val exifRotation: Int by lazy {
    try {
      inputStream.use {
        when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
          ExifInterface.ORIENTATION_ROTATE_180 -> 180
          ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
          else -> 0
        }
      }
    } catch (e: IOException) {
      0
    }
  }

  private fun decode(options: BitmapFactory.Options): Bitmap? = try {
    inputStream.use { BitmapFactory.decodeStream(it, null, options) }
  } catch (e: IOException) {
    e.printStackTrace()
    null
  }

  override fun decodeSize(): ImageSize = rawSize

  override fun getRotation(): Int = exifRotation

  override fun decodeAsBitmap(width: Int, height: Int, cropRect: RectF?, shapeState: DrawableState?): Bitmap? {
    val raw = rawSize
    if (raw.width <= 0 || raw.height <= 0) return null
    var sampleSize = 1
    // Example: a 4000 x 3000 raw image with a 1000 x 750 target passes at 2 (2000 x 1500) and at 4
    // (1000 x 750), fails at 8, and decodes to exactly 1000 x 750.
    while (raw.width / (sampleSize * 2) >= width && raw.height / (sampleSize * 2) >= height) sampleSize *= 2
    val decoded = decode(BitmapFactory.Options().apply {
      inSampleSize = sampleSize
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }) ?: return null
    if (cropRect == null && decoded.width == width && decoded.height == height) return decoded

    return decodedBitmap(width, height, cropRect) {
      // Scales the whole decoded bitmap onto width x height with filtering; the source bitmap is
      // recycled once the draw is done.
      drawBitmap(decoded, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
    }.also { decoded.recycle() }
  }
}
