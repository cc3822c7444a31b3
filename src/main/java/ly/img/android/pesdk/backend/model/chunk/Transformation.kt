package ly.img.android.pesdk.backend.model.chunk

import android.animation.TypeEvaluator
import android.graphics.Matrix
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A [Matrix] taken from a pool with [obtain] and given back with [recycle].
 * Transformations made with [permanent] are not pooled and ignore [recycle].
 */
class Transformation private constructor(private val isPermanent: Boolean) : Matrix(), Recyclable {
  override var alsoRecyclable: Recyclable? = null

  /** The uniform scale factor, taken from the determinant. */
  val scale: Float
    get() {
      val v = FloatArray(9).also { getValues(it) }
      return sqrt(abs(v[MSCALE_X] * v[MSCALE_Y] - v[MSKEW_X] * v[MSKEW_Y]))
    }

  /**
   * Maps [source] to [destination] scaled by [scale] and rotated by [rotation] degrees about the source
   * point, mirrored horizontally first if [flipHorizontal].
   */
  fun setTo(scale: Float, rotation: Float, flipHorizontal: Boolean, source: FloatArray, destination: FloatArray) {
    reset()
    postTranslate(-source[0], -source[1])
    if (flipHorizontal) postScale(-1f, 1f)
    postRotate(rotation)
    postScale(scale, scale)
    postTranslate(destination[0], destination[1])
  }

  /** Maps the four x, y points of [source] onto the four points of [destination]. */
  fun setToCordsMapping(source: FloatArray, destination: FloatArray): Boolean = setPolyToPoly(source, 0, destination, 0, 4)

  fun obtainInverted(): Transformation = obtain().also { invert(it) }

  fun obtainInvertedIn(mark: RecyclerMark?): Transformation = obtainInverted() setRecycler mark

  fun useIn(mark: RecyclerMark): Transformation = mark.recycleLater(this)

  fun alsoRecyclable(mark: RecyclerMark): Transformation = mark.recycleLater(this)

  inline fun <R> recycleWithResult(block: (Transformation) -> R): R = try {
    block(this)
  } finally {
    recycle()
  }

  override fun recycle() {
    if (!isPermanent) Companion.recycle(this)
  }

  override fun onRecycle() = reset()

  companion object : Recycler<Transformation>(1000, { Transformation(false) }) {
    /** Interpolates the matrix values; each step gives a new permanent Transformation. */
    @JvmField
    val EVALUATOR = TypeEvaluator<Transformation> { fraction, start, end ->
      val a = FloatArray(9).also { start.getValues(it) }
      val b = FloatArray(9).also { end.getValues(it) }
      for (i in a.indices) a[i] += (b[i] - a[i]) * fraction
      permanent().apply { setValues(a) }
    }

    /** A copy of [matrix], or the identity if it is null. */
    @JvmStatic
    fun obtain(matrix: Matrix?): Transformation = obtain().also { it.set(matrix) }

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?): Transformation = obtain() setRecycler mark

    @JvmStatic
    fun permanent(): Transformation = Transformation(true)
  }
}
