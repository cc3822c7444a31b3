package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark

/**
 * A touch event with positions mapped from screen coordinates (e.g. into image coordinates); [screenEvent] is
 * the unmapped event. [obtainTransformDifference] measures the gesture since the last checkpoint.
 */
class TransformedMotionEvent private constructor() : Recyclable {
  override var alsoRecyclable: Recyclable? = null

  private var action = MotionEvent.ACTION_CANCEL
  private var screenPositions = FloatArray(4)
  private val toEventSpace = Matrix()
  private var isTransformed = false
  private var hasFixedCenter = false
  private var fixedCenterX = 0f
  private var fixedCenterY = 0f
  private var screenEventChild: TransformedMotionEvent? = null

  /** Number of pointers on the screen; a pointer that is being lifted is not counted. */
  var pointerCount = 0
    private set

  /** True at the start of a gesture and whenever a pointer is added or lifted. */
  val isCheckpoint: Boolean
    get() = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP

  /** True when the last pointer is lifted or the gesture is cancelled. */
  val isRelease: Boolean
    @JvmName("isReleaseEvent") get() = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

  fun isRelease() = isRelease

  val screenEvent: TransformedMotionEvent
    get() = if (!isTransformed) this else screenEventChild ?: obtain().also {
      it.copyPointers(this)
      screenEventChild = it
    }

  /** The position of a pointer as a new x, y array. */
  fun getPosition(index: Int): FloatArray = floatArrayOf(screenPositions[index * 2], screenPositions[index * 2 + 1]).also {
    if (isTransformed) toEventSpace.mapPoints(it)
  }

  /** Makes the transform difference scale and rotate about this point, given in event coordinates. */
  fun setFixedCenterPoint(x: Float, y: Float) {
    hasFixedCenter = true
    fixedCenterX = x
    fixedCenterY = y
  }

  /** True if the first pointer's screen position is inside [rect]. */
  fun isPositionHitting(rect: RectF): Boolean = rect.contains(screenPositions[0], screenPositions[1])

  /** True if the screen position of a pointer is inside [rect] placed on the screen by [transformation]. */
  fun isPositionHitting(index: Int, rect: RectF, transformation: Matrix): Boolean {
    val point = floatArrayOf(screenPositions[index * 2], screenPositions[index * 2 + 1])
    val inverse = Matrix()
    return transformation.invert(inverse) && rect.contains(point.also { inverse.mapPoints(it) }[0], point[1])
  }

  fun obtainTransformDifference(): TransformDiff {
    val count = minOf(pointerCount, startCount, 2)
    val start = FloatArray(4)
    val current = FloatArray(4)
    if (count == 0) {
      System.arraycopy(screenPositions, 0, start, 0, 2)
    } else {
      System.arraycopy(startPositions, 0, start, 0, count * 2)
    }
    System.arraycopy(screenPositions, 0, current, 0, maxOf(count, 1) * 2)
    if (isTransformed) {
      toEventSpace.mapPoints(start)
      toEventSpace.mapPoints(current)
    }
    val usesTwoPoints = hasFixedCenter || count == 2
    if (hasFixedCenter) {
      start[2] = fixedCenterX; start[3] = fixedCenterY
      current[2] = fixedCenterX; current[3] = fixedCenterY
    }
    return TransformDiff.obtain().also { it.set(start, current, usesTwoPoints, hasFixedCenter) }
  }

  private fun copyPointers(other: TransformedMotionEvent) {
    action = other.action
    pointerCount = other.pointerCount
    screenPositions = other.screenPositions.copyOf()
  }

  override fun recycle() = Companion.recycle(this)

  override fun onRecycle() {
    screenEventChild?.recycle()
    screenEventChild = null
    isTransformed = false
    hasFixedCenter = false
    pointerCount = 0
    action = MotionEvent.ACTION_CANCEL
  }

  /**
   * The move from the last checkpoint to an event: the translation of the centre, and scale and rotation of
   * the line between two pointers (or the first pointer and the fixed centre point).
   */
  class TransformDiff private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    var xDiff = 0f
      private set
    var yDiff = 0f
      private set

    /** Rotation in degrees, from -180 to 180. */
    var angleDiff = 0f
      private set
    var scale = 1f
      private set

    /** The current distance between the two points, 0 for a single pointer. */
    var distance = 0f
      private set

    /** The current centre: the fixed centre point, the middle of two pointers, or the single pointer. */
    var currentX = 0f
      private set
    var currentY = 0f
      private set

    internal var pointerX = 0f
    internal var pointerY = 0f

    internal fun set(start: FloatArray, current: FloatArray, twoPoints: Boolean, fixedCenter: Boolean) {
      pointerX = current[0]
      pointerY = current[1]
      if (twoPoints) {
        // With a fixed centre the second point is that centre, so the centre does not move.
        currentX = if (fixedCenter) current[2] else (current[0] + current[2]) / 2f
        currentY = if (fixedCenter) current[3] else (current[1] + current[3]) / 2f
        xDiff = currentX - if (fixedCenter) start[2] else (start[0] + start[2]) / 2f
        yDiff = currentY - if (fixedCenter) start[3] else (start[1] + start[3]) / 2f
        val startDistance = hypot(start[0] - start[2], start[1] - start[3])
        distance = hypot(current[0] - current[2], current[1] - current[3])
        scale = if (startDistance > 0f) distance / startDistance else 1f
        var angle = Math.toDegrees(
          atan2((current[1] - current[3]).toDouble(), (current[0] - current[2]).toDouble()) -
            atan2((start[1] - start[3]).toDouble(), (start[0] - start[2]).toDouble())
        )
        if (angle > 180.0) angle -= 360.0 else if (angle < -180.0) angle += 360.0
        angleDiff = angle.toFloat()
      } else {
        currentX = current[0]
        currentY = current[1]
        xDiff = current[0] - start[0]
        yDiff = current[1] - start[1]
        scale = 1f
        angleDiff = 0f
        distance = 0f
      }
    }

    fun useIn(mark: RecyclerMark): TransformDiff = mark.recycleLater(this)

    fun alsoRecyclable(mark: RecyclerMark): TransformDiff = mark.recycleLater(this)

    override fun recycle() = Companion.recycle(this)

    override fun onRecycle() {}

    companion object : Recycler<TransformDiff>(100, { TransformDiff() })
  }

  companion object : Recycler<TransformedMotionEvent>(100, { TransformedMotionEvent() }) {
    // Screen positions of up to two pointers at the last checkpoint.
    private val startPositions = FloatArray(4)
    private var startCount = 0

    /**
     * An event for [event] with positions mapped by [transformation] (screen to event coordinates); without
     * a transformation the positions stay in screen coordinates.
     */
    fun obtain(event: MotionEvent, transformation: Matrix? = null): TransformedMotionEvent = obtain().also {
      it.action = event.actionMasked
      val lifted = if (it.action == MotionEvent.ACTION_POINTER_UP || it.action == MotionEvent.ACTION_UP) event.actionIndex else -1
      it.pointerCount = event.pointerCount - if (lifted >= 0) 1 else 0
      if (it.screenPositions.size < event.pointerCount * 2) it.screenPositions = FloatArray(event.pointerCount * 2)
      var i = 0
      for (index in 0 until event.pointerCount) {
        if (index == lifted) continue
        it.screenPositions[i * 2] = event.getX(index)
        it.screenPositions[i * 2 + 1] = event.getY(index)
        i++
      }
      if (it.action == MotionEvent.ACTION_UP) {
        it.screenPositions[0] = event.getX(0)
        it.screenPositions[1] = event.getY(0)
      }
      it.isTransformed = transformation != null
      if (transformation != null) it.toEventSpace.set(transformation)
      if (it.isCheckpoint) {
        startCount = minOf(it.pointerCount, 2)
        System.arraycopy(it.screenPositions, 0, startPositions, 0, startCount * 2)
      }
    }
  }
}

/**
 * How far the first pointer is beyond the point ([x], [y]), measured along the line from the centre to that
 * point; e.g. how far an edge handle at ([x], [y]) is dragged outwards from the centre.
 */
fun TransformedMotionEvent.TransformDiff.orthogonalDistanceTo(x: Float, y: Float): Float {
  val axisX = x - currentX
  val axisY = y - currentY
  val length = hypot(axisX, axisY)
  if (length == 0f) return 0f
  return ((pointerX - x) * axisX + (pointerY - y) * axisY) / length
}
