package ly.img.android.pesdk.utils

import android.graphics.Rect
import kotlin.math.ceil
import kotlin.math.floor

object VectorUtils {

  /**
   * Maps into the snap system, where each snap point is widened to a zone of [snapRange] (a point maps to its
   * zone's middle), so a drag must cross the zone to leave the point. Without [snap] nothing changes.
   */
  fun mapToSnapSystem(value: Float, snapPoints: FloatArray, snapRange: Float, snap: Boolean): Float {
    if (!snap) return value
    var result = value
    for (point in snapPoints.sorted()) {
      when {
        value > point -> result += snapRange
        value == point -> return result + snapRange / 2f
        else -> break
      }
    }
    return result
  }

  /** The inverse of [mapToSnapSystem]: values inside a zone give its snap point. */
  fun mapFromSnapSystem(value: Float, snapPoints: FloatArray, snapRange: Float, snap: Boolean): Float {
    if (!snap) return value
    var passedZones = 0f
    for (point in snapPoints.sorted()) {
      val zoneStart = point + passedZones
      when {
        value < zoneStart -> break
        value <= zoneStart + snapRange -> return point
        else -> passedZones += snapRange
      }
    }
    return value - passedZones
  }

  /**
   * Removes the band from [top] to [bottom] from [rect]: the rect keeps the larger part above or below the
   * band. A band that misses the rect leaves it unchanged.
   */
  @JvmStatic
  fun cutVerticalIntersection(rect: Rect, top: Float, bottom: Float) {
    if (bottom <= rect.top || top >= rect.bottom) return
    if (top - rect.top >= rect.bottom - bottom) {
      rect.bottom = floor(top).toInt().coerceAtLeast(rect.top)
    } else {
      rect.top = ceil(bottom).toInt().coerceAtMost(rect.bottom)
    }
  }
}
