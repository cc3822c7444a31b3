package ly.img.android.pesdk.utils

import android.graphics.RectF
import kotlin.math.min

/**
 * Converts between sizes and positions relative to an image area and absolute ones: x and y run
 * from 0 to 1 over the area's width and height, sizes are relative to its smaller side.
 */
class RelativeContext(val left: Double, val top: Double, val width: Double, val height: Double) {
  constructor(rect: RectF) : this(rect.left.toDouble(), rect.top.toDouble(), rect.width().toDouble(), rect.height().toDouble())

  private val baseSize = min(width, height)

  fun toAbsoluteSize(size: Double) = size * baseSize

  fun toRelativeSize(size: Double) = size / baseSize

  fun toAbsoluteX(x: Double) = left + x * width

  fun toAbsoluteY(y: Double) = top + y * height
}
