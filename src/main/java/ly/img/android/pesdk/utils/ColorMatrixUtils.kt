package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix

object ColorMatrixUtils {
  /** A matrix that scales alpha by [opacity] and keeps the colours. */
  @JvmStatic
  fun generateOpacityMatrix(opacity: Float) = ColorMatrix().apply { setScale(1f, 1f, 1f, opacity) }
}
