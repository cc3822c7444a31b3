package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import kotlin.math.ceil

/**
 * The bitmap a decoder returns for an image drawn at [width] x [height] by [draw]: all of it, or
 * with a [cropRect] only the part inside it.
 */
internal inline fun decodedBitmap(width: Int, height: Int, cropRect: RectF?, draw: Canvas.() -> Unit): Bitmap {
  val bitmap = if (cropRect != null) {
    Bitmap.createBitmap(ceil(cropRect.width()).toInt().coerceAtLeast(1), ceil(cropRect.height()).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
  } else {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  }
  Canvas(bitmap).apply {
    if (cropRect != null) translate(-cropRect.left, -cropRect.top)
    draw()
  }
  return bitmap
}
