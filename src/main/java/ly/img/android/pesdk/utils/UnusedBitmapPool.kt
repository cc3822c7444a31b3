package ly.img.android.pesdk.utils

import android.graphics.Bitmap

/**
 * Hands out the bitmaps for short-lived drawing.
 */
class UnusedBitmapPool {
  fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)

  companion object {
    private val instance = UnusedBitmapPool()

    @JvmStatic
    fun get() = instance
  }
}
