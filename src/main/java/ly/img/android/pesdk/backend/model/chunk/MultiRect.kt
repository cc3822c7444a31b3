package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A [RectF] taken from a pool with [obtain] and given back with [recycle].
 * Rects made with [permanent] are not pooled and ignore [recycle].
 */
class MultiRect private constructor(private val isPermanent: Boolean) : RectF(), Recyclable {
  override var alsoRecyclable: Recyclable? = null

  val width: Float
    get() = right - left

  var height: Float
    get() = bottom - top
    set(value) {
      bottom = top + value
    }

  /** Width divided by height. */
  val aspect: Double
    get() = width.toDouble() / height

  /** Setting it grows the rect about its centre until both sides are at least this long. */
  var minSize: Float = 0f
    set(value) {
      field = value
      if (width < value) {
        val cx = centerX()
        left = cx - value / 2f
        right = cx + value / 2f
      }
      if (height < value) {
        val cy = centerY()
        top = cy - value / 2f
        bottom = cy + value / 2f
      }
    }

  fun getLeft() = left
  fun getTop() = top
  fun getRight() = right
  fun getBottom() = bottom

  fun setLeft(value: Float) {
    left = value
  }

  fun setTop(value: Float) {
    top = value
  }

  fun setRight(value: Float) {
    right = value
  }

  fun setBottom(value: Float) {
    bottom = value
  }

  fun setBottom(value: Int) = setBottom(value.toFloat())

  /** Multiplies all four edges by [factor], which scales the rect about the origin. */
  fun scaleSize(factor: Float): MultiRect = also {
    left *= factor
    top *= factor
    right *= factor
    bottom *= factor
  }

  /** Scales width and height by [factor] and keeps the centre. */
  fun scaleCentered(factor: Float): MultiRect = also {
    val cx = centerX()
    val cy = centerY()
    val halfWidth = width * factor / 2f
    val halfHeight = height * factor / 2f
    set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight)
  }

  fun setCenter(x: Float, y: Float): MultiRect = also { offset(x - centerX(), y - centerY()) }

  /** Moves each edge outwards by [margin]; a negative margin shrinks the rect. */
  fun addMargin(margin: Float): MultiRect = addMargin(margin, margin)

  fun addMargin(horizontal: Float, vertical: Float): MultiRect = also { inset(-horizontal, -vertical) }

  fun flipVertical(): MultiRect = also { set(left, bottom, right, top) }

  /** Widens the rect in place to whole numbers. */
  fun roundOut(): MultiRect = also { set(floor(left), floor(top), ceil(right), ceil(bottom)) }

  fun obtainRoundOut(): MultiRect = obtain(this).roundOut()

  fun mapRectWith(matrix: Matrix): MultiRect = also { matrix.mapRect(it) }

  /** Writes the corners as x, y pairs: left-top, left-bottom, right-top, right-bottom. */
  fun getEdges(out: FloatArray): FloatArray = out.also {
    it[0] = left; it[1] = top
    it[2] = left; it[3] = bottom
    it[4] = right; it[5] = top
    it[6] = right; it[7] = bottom
  }

  fun reset() {
    setEmpty()
    minSize = 0f
  }

  fun useIn(mark: RecyclerMark): MultiRect = mark.recycleLater(this)

  fun alsoRecyclable(mark: RecyclerMark): MultiRect = mark.recycleLater(this)

  inline fun <R> recycleWithResult(block: (MultiRect) -> R): R = try {
    block(this)
  } finally {
    recycle()
  }

  override fun recycle() {
    if (!isPermanent) Companion.recycle(this)
  }

  override fun onRecycle() = reset()

  companion object : Recycler<MultiRect>(1000, { MultiRect(false) }) {
    @JvmField
    val CREATOR = object : Parcelable.Creator<MultiRect> {
      override fun createFromParcel(source: Parcel) = permanent().apply { readFromParcel(source) }
      override fun newArray(size: Int) = arrayOfNulls<MultiRect>(size)
    }

    @JvmStatic
    fun obtain(rect: RectF): MultiRect = obtain().also { it.set(rect) }

    @JvmStatic
    fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect = obtain().also { it.set(left, top, right, bottom) }

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
      obtain(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /** Obtains a rect that is recycled with [mark]; without a mark the caller recycles it. */
    @JvmStatic
    fun obtainIn(mark: RecyclerMark?): MultiRect = obtain() setRecycler mark

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?, rect: RectF): MultiRect = obtain(rect) setRecycler mark

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?, left: Float, top: Float, right: Float, bottom: Float): MultiRect =
      obtain(left, top, right, bottom) setRecycler mark

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?, left: Int, top: Int, right: Int, bottom: Int): MultiRect =
      obtain(left, top, right, bottom) setRecycler mark

    @JvmStatic
    fun permanent(): MultiRect = MultiRect(true)

    @JvmStatic
    fun permanent(left: Float, top: Float, right: Float, bottom: Float): MultiRect =
      permanent().also { it.set(left, top, right, bottom) }

    /** An obtained rect of the image's aspect, fitted into a view of the given size and centred in it. */
    @JvmStatic
    fun generateCenteredRect(imageWidth: Number, imageHeight: Number, viewWidth: Number, viewHeight: Number): MultiRect =
      generateCenteredRect(obtain(), imageWidth, imageHeight, viewWidth, viewHeight, true)

    /**
     * Sets [out] to a rect of the image's aspect, centred in a view at 0, 0 of the given size. It lies
     * inside the view if [fitInside] is true and covers the view otherwise.
     */
    @JvmStatic
    fun generateCenteredRect(
      out: MultiRect,
      imageWidth: Number,
      imageHeight: Number,
      viewWidth: Number,
      viewHeight: Number,
      fitInside: Boolean
    ): MultiRect {
      val viewW = viewWidth.toDouble()
      val viewH = viewHeight.toDouble()
      val imageAspect = imageWidth.toDouble() / imageHeight.toDouble()
      val limitedByWidth = (imageAspect > viewW / viewH) == fitInside
      val width = if (limitedByWidth) viewW else viewH * imageAspect
      val height = if (limitedByWidth) viewW / imageAspect else viewH
      val left = (viewW - width) / 2.0
      val top = (viewH - height) / 2.0
      out.set(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat())
      return out
    }
  }
}
