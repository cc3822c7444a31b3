package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.atan
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Lets a sprite snap to guide lines of the visible image while it is dragged or rotated: its
 * edges to the padded border, its centre to the centre lines, its rotation to
 * [sortedRotationSnapPoint] (degrees, ascending).
 *
 * Moves are computed in a "snap system", in which each snap point is widened to a band of twice
 * the snap range: all of a band maps to the snap point, so a sprite stays snapped until the finger
 * leaves the band and then follows it again without a jump. Map the start of a gesture into the
 * snap system ([mapXToSnapSystem]...), apply the gesture there and map back ([mapXFromSnapSystem]...).
 */
class SnappingHelper(
  snapRangeDP: Float,
  private val snapPaddingLeft: Float,
  private val snapPaddingTop: Float,
  private val snapPaddingRight: Float,
  private val snapPaddingBottom: Float,
  private val snapToHorizontalCenter: Boolean,
  private val snapToVerticalCenter: Boolean,
  private val sortedRotationSnapPoint: FloatArray,
  stateHandler: StateHandler
) {
  private val density = (stateHandler.context?.resources ?: PESDK.getAppResource()).displayMetrics.density
  private val snapRange = snapRangeDP * density

  /**
   * An offset for the start of the gesture after a move. The bands keep the snap system continuous,
   * so a move never needs one; they stay 0 until a mapping has to shift the gesture.
   */
  var appliedOffsetX = 0f
    private set
  var appliedOffsetY = 0f
    private set

  private val guidePaint = Paint().apply {
    color = 0x99FFFFFF.toInt()
    strokeWidth = density
    style = Paint.Style.STROKE
  }

  fun hasOffset() = appliedOffsetX != 0f || appliedOffsetY != 0f

  fun reset() {
    appliedOffsetX = 0f
    appliedOffsetY = 0f
  }

  // The centre positions at which an edge or the centre of the sprite lies on a guide line.
  private fun xSnapPoints(viewPort: MultiRect, spriteBounds: MultiRect): FloatArray {
    val halfWidth = spriteBounds.width() / 2f
    return listOfNotNull(
      viewPort.left + viewPort.width() * snapPaddingLeft + halfWidth,
      viewPort.centerX().takeIf { snapToHorizontalCenter },
      viewPort.right - viewPort.width() * snapPaddingRight - halfWidth
    ).sorted().toFloatArray()
  }

  private fun ySnapPoints(viewPort: MultiRect, spriteBounds: MultiRect): FloatArray {
    val halfHeight = spriteBounds.height() / 2f
    return listOfNotNull(
      viewPort.top + viewPort.height() * snapPaddingTop + halfHeight,
      viewPort.centerY().takeIf { snapToVerticalCenter },
      viewPort.bottom - viewPort.height() * snapPaddingBottom - halfHeight
    ).sorted().toFloatArray()
  }

  fun mapXToSnapSystem(x: Float, viewPort: MultiRect, spriteBounds: MultiRect) =
    toSnapSystem(x, xSnapPoints(viewPort, spriteBounds), snapRange)

  fun mapYToSnapSystem(y: Float, viewPort: MultiRect, spriteBounds: MultiRect) =
    toSnapSystem(y, ySnapPoints(viewPort, spriteBounds), snapRange)

  fun mapXFromSnapSystem(x: Float, viewPort: MultiRect, spriteBounds: MultiRect): Float =
    fromSnapSystem(x, xSnapPoints(viewPort, spriteBounds), snapRange)

  fun mapYFromSnapSystem(y: Float, viewPort: MultiRect, spriteBounds: MultiRect): Float =
    fromSnapSystem(y, ySnapPoints(viewPort, spriteBounds), snapRange)

  /** The snap range of a rotation made with two fingers [distance] pixels apart, in degrees. */
  private fun rotationRange(distance: Float) = Math.toDegrees(atan(snapRange / distance.coerceAtLeast(snapRange)).toDouble()).toFloat()

  fun mapRotationToSnapSystem(rotation: Float, distance: Float): Float {
    val turns = Math.floorDiv(rotation.toInt(), 360) * 360f
    val range = rotationRange(distance)
    return turns + toSnapSystem(rotation - turns, sortedRotationSnapPoint, range) * 360f / snapSystemSize(range)
  }

  fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float {
    if (!isRotating) return rotation
    val turns = Math.floorDiv(rotation.toInt(), 360) * 360f
    val range = rotationRange(distance)
    return turns + fromSnapSystem((rotation - turns) * snapSystemSize(range) / 360f, sortedRotationSnapPoint, range)
  }

  // One turn in the snap system is a turn plus every band of the snap points below 360 degrees.
  private fun snapSystemSize(range: Float) = 360f + sortedRotationSnapPoint.count { it < 360f } * 2 * range

  /** Draws the guide lines on which the sprite lies now. */
  fun drawSnappingGuides(canvas: Canvas, sprite: TransformedVector, spriteRect: MultiRect, spriteBounds: MultiRect, viewPort: MultiRect) {
    val x = sprite.destinationPositionX
    val y = sprite.destinationPositionY
    xSnapPoints(viewPort, spriteBounds).forEach {
      if (abs(it - x) < 0.5f) {
        val lineX = when {
          abs(it - viewPort.centerX()) < 0.5f && snapToHorizontalCenter -> viewPort.centerX()
          it < viewPort.centerX() -> spriteBounds.left
          else -> spriteBounds.right
        }
        canvas.drawLine(lineX, viewPort.top, lineX, viewPort.bottom, guidePaint)
      }
    }
    ySnapPoints(viewPort, spriteBounds).forEach {
      if (abs(it - y) < 0.5f) {
        val lineY = when {
          abs(it - viewPort.centerY()) < 0.5f && snapToVerticalCenter -> viewPort.centerY()
          it < viewPort.centerY() -> spriteBounds.top
          else -> spriteBounds.bottom
        }
        canvas.drawLine(viewPort.left, lineY, viewPort.right, lineY, guidePaint)
      }
    }
    val rotation = ((sprite.destinationRotation % 360f) + 360f) % 360f
    if (sortedRotationSnapPoint.any { abs(it - rotation) < 0.01f }) {
      canvas.drawRect(spriteRect.left, spriteRect.top, spriteRect.right, spriteRect.bottom, guidePaint)
    }
  }

  companion object {
    /** Maps [position] into a snap system in which each of [points] (ascending) is a band of 2 [range]. */
    internal fun toSnapSystem(position: Float, points: FloatArray, range: Float): Float {
      var offset = 0f
      for (point in points) {
        when {
          position < point -> return position + offset
          position == point -> return position + offset + range
          else -> offset += 2 * range
        }
      }
      return position + offset
    }

    /** The inverse of [toSnapSystem]: a position inside a band gives its snap point. */
    internal fun fromSnapSystem(position: Float, points: FloatArray, range: Float): Float {
      var offset = 0f
      for (point in points) {
        val bandStart = point + offset
        when {
          position < bandStart -> return position - offset
          position <= bandStart + 2 * range -> return point
          else -> offset += 2 * range
        }
      }
      return position - offset
    }
  }
}
