package ly.img.android.pesdk.kotlin_extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource
import kotlin.math.min
import kotlin.math.roundToInt

/** Largest side, in pixels, an image is decoded at for drawing. */
private const val MAX_DECODE_SIZE = 2048

/** Draws everything with [color], keeping the alpha of what is drawn. */
fun Paint.setTintColorFilter(color: Int) {
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

/**
 * Draws [image] into [rect], decoded at the size it covers on the canvas.
 *
 * With [capInsets] (in the image's own size) the image is drawn as a nine-patch: the corners keep
 * their aspect, scaled by [capScale] (by default as much as the whole image would be scaled to fit),
 * the edges and the middle stretch.
 */
@JvmOverloads
fun Canvas.drawImage(
    image: ImageSource,
    rect: RectF,
    paint: Paint?,
    mode: ImageDrawMode,
    capInsets: Rect? = null,
    capScale: Float? = null
) {
    val caps = capInsets?.takeIf { it.left != 0 || it.top != 0 || it.right != 0 || it.bottom != 0 }
    val size = image.size
    val naturalWidth = size.width.toFloat()
    val naturalHeight = size.height.toFloat()
    if (naturalWidth <= 0f || naturalHeight <= 0f || rect.width() <= 0f || rect.height() <= 0f) return

    val destination = RectF(rect)
    if (mode == ImageDrawMode.CENTER) {
        val scale = min(rect.width() / naturalWidth, rect.height() / naturalHeight)
        val halfWidth = naturalWidth * scale / 2f
        val halfHeight = naturalHeight * scale / 2f
        destination.set(rect.centerX() - halfWidth, rect.centerY() - halfHeight, rect.centerX() + halfWidth, rect.centerY() + halfHeight)
    }

    val bitmap = if (caps == null) {
        val onCanvas = RectF(destination).also { @Suppress("DEPRECATION") matrix.mapRect(it) }
        image.getBitmap(
            onCanvas.width().roundToInt().coerceIn(1, MAX_DECODE_SIZE),
            onCanvas.height().roundToInt().coerceIn(1, MAX_DECODE_SIZE),
            true
        )
    } else {
        image.getBitmap(naturalWidth.roundToInt().coerceIn(1, MAX_DECODE_SIZE), naturalHeight.roundToInt().coerceIn(1, MAX_DECODE_SIZE), true)
    } ?: return

    if (caps == null) {
        drawBitmap(bitmap, null, destination, paint)
    } else {
        drawNinePatch(bitmap, naturalWidth, naturalHeight, destination, caps, capScale, paint)
    }
}

private fun Canvas.drawNinePatch(
    bitmap: Bitmap,
    naturalWidth: Float,
    naturalHeight: Float,
    destination: RectF,
    caps: Rect,
    capScale: Float?,
    paint: Paint?
) {
    val bitmapX = bitmap.width / naturalWidth
    val bitmapY = bitmap.height / naturalHeight
    val sourceX = floatArrayOf(0f, caps.left * bitmapX, bitmap.width - caps.right * bitmapX, bitmap.width.toFloat())
    val sourceY = floatArrayOf(0f, caps.top * bitmapY, bitmap.height - caps.bottom * bitmapY, bitmap.height.toFloat())

    var scale = capScale ?: min(destination.width() / naturalWidth, destination.height() / naturalHeight)
    // The caps never overlap each other, e.g. a 100 wide rect with caps of 40 and 60 keeps a scale of at most 1.
    if (caps.left + caps.right > 0) scale = min(scale, destination.width() / (caps.left + caps.right))
    if (caps.top + caps.bottom > 0) scale = min(scale, destination.height() / (caps.top + caps.bottom))

    val destinationX = floatArrayOf(destination.left, destination.left + caps.left * scale, destination.right - caps.right * scale, destination.right)
    val destinationY = floatArrayOf(destination.top, destination.top + caps.top * scale, destination.bottom - caps.bottom * scale, destination.bottom)

    val source = Rect()
    val target = RectF()
    for (column in 0..2) for (row in 0..2) {
        source.set(sourceX[column].roundToInt(), sourceY[row].roundToInt(), sourceX[column + 1].roundToInt(), sourceY[row + 1].roundToInt())
        target.set(destinationX[column], destinationY[row], destinationX[column + 1], destinationY[row + 1])
        if (!source.isEmpty && !target.isEmpty) drawBitmap(bitmap, source, target, paint)
    }
}
