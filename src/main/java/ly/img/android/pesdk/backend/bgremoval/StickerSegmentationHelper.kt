package ly.img.android.pesdk.backend.bgremoval

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.concurrent.thread

/**
 * Separates a sticker image from its background: the background is the area, connected to the
 * image's border, whose color is close to the most common border color (already transparent
 * pixels count as background too).
 *
 * The result is a mask of the image's size, opaque on the sticker and transparent on the
 * background, given to the callback with whether removing the background changes anything
 * (true when some, but not nearly all, of the image is background).
 */
class StickerSegmentationHelper {
    private var onSegmentationDone: (Bitmap, Boolean) -> Unit = OnSegmentationDoneCallback

    @Volatile
    private var generation = 0

    fun setOnSegmentationDone(callback: (Bitmap, Boolean) -> Unit) {
        onSegmentationDone = callback
    }

    /** Segments the bitmap that [bitmap] gives, on a thread of its own if [async]. */
    fun lazyProcessFromBitmap(async: Boolean, bitmap: () -> Bitmap) {
        val job = ++generation
        val task = {
            val (mask, hasBackground) = segment(bitmap())
            if (job == generation) onSegmentationDone(mask, hasBackground)
        }
        if (async) thread(name = "StickerSegmentation", block = task) else task()
    }

    /** Drops the results of work still running. */
    fun release() {
        generation++
    }

    private fun segment(image: Bitmap): Pair<Bitmap, Boolean> {
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        image.getPixels(pixels, 0, width, 0, 0, width, height)

        val background = dominantBorderColor(pixels, width, height)
        val isBackground = BooleanArray(pixels.size)
        val queue = IntArray(pixels.size)
        var head = 0
        var tail = 0
        fun visit(index: Int) {
            if (!isBackground[index] && looksLike(pixels[index], background)) {
                isBackground[index] = true
                queue[tail++] = index
            }
        }
        for (x in 0 until width) {
            visit(x)
            visit((height - 1) * width + x)
        }
        for (y in 0 until height) {
            visit(y * width)
            visit(y * width + width - 1)
        }
        while (head < tail) {
            val index = queue[head++]
            val x = index % width
            if (x > 0) visit(index - 1)
            if (x < width - 1) visit(index + 1)
            if (index >= width) visit(index - width)
            if (index + width < pixels.size) visit(index + width)
        }

        for (index in pixels.indices) pixels[index] = if (isBackground[index]) Color.TRANSPARENT else Color.WHITE
        val mask = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val share = tail.toFloat() / pixels.size
        return mask to (share > 0f && share < MAX_BACKGROUND_SHARE)
    }

    /** The most frequent border color, its channels rounded to steps of 16 for counting. */
    private fun dominantBorderColor(pixels: IntArray, width: Int, height: Int): Int {
        val counts = HashMap<Int, Int>()
        fun count(color: Int) {
            val key = if (Color.alpha(color) < TRANSPARENT_ALPHA) Color.TRANSPARENT else color and 0xFFF0F0F0.toInt()
            counts[key] = (counts[key] ?: 0) + 1
        }
        for (x in 0 until width) {
            count(pixels[x])
            count(pixels[(height - 1) * width + x])
        }
        for (y in 0 until height) {
            count(pixels[y * width])
            count(pixels[y * width + width - 1])
        }
        return counts.maxByOrNull { it.value }?.key ?: Color.TRANSPARENT
    }

    private fun looksLike(color: Int, background: Int): Boolean {
        if (Color.alpha(color) < TRANSPARENT_ALPHA) return true
        if (Color.alpha(background) < TRANSPARENT_ALPHA) return false
        val red = Color.red(color) - Color.red(background) - 8
        val green = Color.green(color) - Color.green(background) - 8
        val blue = Color.blue(color) - Color.blue(background) - 8
        return red * red + green * green + blue * blue <= COLOR_TOLERANCE * COLOR_TOLERANCE
    }

    private companion object {
        const val TRANSPARENT_ALPHA = 16
        const val COLOR_TOLERANCE = 40
        const val MAX_BACKGROUND_SHARE = 0.95f
    }
}
