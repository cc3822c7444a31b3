package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.min

/** A rect given in fractions (0 to 1) of a reference rect. */
class RelativeRectFast(left: Float, top: Float, right: Float, bottom: Float) : RectF(left, top, right, bottom) {

  /** An obtained [MultiRect] with this relative rect placed in [reference]. */
  fun obtainMultiRect(reference: Rect): MultiRect = MultiRect.obtain(
    reference.left + left * reference.width(),
    reference.top + top * reference.height(),
    reference.left + right * reference.width(),
    reference.top + bottom * reference.height()
  )

  companion object {
    /** The part of a view that an image takes when it is scaled to fit inside and centred. */
    @JvmStatic
    fun getRelativeRectCenterInside(imageWidth: Float, imageHeight: Float, viewWidth: Float, viewHeight: Float): RelativeRectFast {
      val scale = min(viewWidth / imageWidth, viewHeight / imageHeight)
      val width = imageWidth * scale / viewWidth
      val height = imageHeight * scale / viewHeight
      val left = (1f - width) / 2f
      val top = (1f - height) / 2f
      return RelativeRectFast(left, top, left + width, top + height)
    }
  }
}
