/*
 * Keeps a sprite's position, width, height and rotation in source coordinates and converts them on
 * demand to destination coordinates through an affine transform. updateTransformation stores the
 * matrix's six affine values, their inverse, a length scale and the image size. Destination
 * getters map forward, destination setters map back through the inverse, and relative values scale
 * by image width, height or shorter side. Call updateTransformation before any relative or
 * destination setter, because those read the stored size, scale and inverse. Instances are pooled
 * through the companion Recycler, and onRecycle resets each one to identity and zero sizes.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark

/**
 * A sprite placement held in source (image) coordinates, also read and written through a transformation to
 * destination coordinates. The radius is the width; relative sizes are fractions of the image's shorter side.
 */
class TransformedVector : Recyclable {
  override var alsoRecyclable: Recyclable? = null

  // Affine values source -> destination (a b tx / c d ty) and their inverse.
  private val toDestination = FloatArray(6)
  private val toSource = FloatArray(6)
  /**
   * Length factor of the transform, the square root of the absolute determinant: a uniform scale
   * of 2 gives det 4 and scale 2. Widths and heights are converted between the two spaces with it.
   */
  private var scale = 1f
  private var imageWidth = 0
  private var imageHeight = 0

  var sourcePositionX = 0f
    private set
  var sourcePositionY = 0f
    private set
  var sourceWidth = 0f
    private set
  var sourceHeight = 0f
    private set
  var sourceRotation = 0f
    private set

  val sourceRadius: Float
    get() = sourceWidth

  init {
    // Starts with the identity transform and a 0 by 0 image, so scale is 1.
    updateTransformation(null, 0, 0)
  }

  private val shortSide: Double
    get() = min(imageWidth, imageHeight).toDouble()

  /**
   * Until a size is set the image sides are 0, so these Double divisions give NaN or infinity.
   */
  val relativeSourcePositionX: Double
    get() = sourcePositionX.toDouble() / imageWidth
  val relativeSourcePositionY: Double
    get() = sourcePositionY.toDouble() / imageHeight

  var relativeSourceRadiusShortSide: Double
    get() = sourceRadius / shortSide
    @JvmName("setRelativeSourceRadiusShortSideValue")
    set(value) {
      sourceWidth = (value * shortSide).toFloat()
    }

  val relativeSourceWidthShortSide: Double
    get() = sourceWidth / shortSide
  val relativeSourceHeightShortSide: Double
    get() = sourceHeight / shortSide

  val destinationPositionX: Float
    get() = mapX(toDestination, sourcePositionX, sourcePositionY)
  val destinationPositionY: Float
    get() = mapY(toDestination, sourcePositionX, sourcePositionY)

  /**
   * Radius and width both use sourceWidth, so setting one also changes the other.
   */
  var destinationRadius: Float
    get() = sourceWidth * scale
    @JvmName("setDestinationRadiusValue")
    set(value) {
      sourceWidth = value / scale
    }

  var destinationWidth: Float
    get() = sourceWidth * scale
    set(value) {
      sourceWidth = value / scale
    }

  var destinationHeight: Float
    get() = sourceHeight * scale
    set(value) {
      sourceHeight = value / scale
    }

  /**
   * Reading maps through the forward values; writing maps back through the inverse.
   */
  var destinationRotation: Float
    get() = mapAngle(toDestination, sourceRotation)
    set(value) {
      sourceRotation = mapAngle(toSource, value)
    }

  /** Sets the source to destination [transformation] (identity if null) and the image size in source pixels. */
  fun updateTransformation(transformation: Matrix?, imageWidth: Int, imageHeight: Int) {
    this.imageWidth = imageWidth
    this.imageHeight = imageHeight
    // Starting from identity values means a null transformation leaves the identity.
    val v = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    transformation?.getValues(v)
    val a = v[Matrix.MSCALE_X]
    val b = v[Matrix.MSKEW_X]
    val c = v[Matrix.MSKEW_Y]
    val d = v[Matrix.MSCALE_Y]
    val tx = v[Matrix.MTRANS_X]
    val ty = v[Matrix.MTRANS_Y]
    toDestination[0] = a; toDestination[1] = b; toDestination[2] = tx
    toDestination[3] = c; toDestination[4] = d; toDestination[5] = ty
    // A determinant of 0 makes the Float divisions below give infinite or NaN inverse entries.
    val det = a * d - b * c
    // The inverse of the 2x2 part is (d, -b; -c, a) / det, and its translation is minus that
    // inverse applied to (tx, ty). For example, a pure translation by (5, 3) gives an inverse
    // translation of (-5, -3).
    toSource[0] = d / det; toSource[1] = -b / det; toSource[2] = (b * ty - d * tx) / det
    toSource[3] = -c / det; toSource[4] = a / det; toSource[5] = (c * tx - a * ty) / det
    scale = sqrt(abs(det))
  }

  fun setSource(x: Float, y: Float) {
    sourcePositionX = x
    sourcePositionY = y
  }

  fun setSourceRadius(radius: Float) {
    sourceWidth = radius
  }

  fun setRelativeSource(x: Double, y: Double, radius: Double, rotation: Float) {
    // Position scales by width and height, but radius scales by the shorter side. On a 2000×1000
    // image, 0.5, 0.5 and 0.1 give (1000, 500) and width 100.
    setSource((x * imageWidth).toFloat(), (y * imageHeight).toFloat())
    sourceWidth = (radius * shortSide).toFloat()
    sourceRotation = rotation
  }

  fun setRelativeSource(x: Double, y: Double, width: Double, height: Double, rotation: Float) {
    setRelativeSource(x, y, width, rotation)
    sourceHeight = (height * shortSide).toFloat()
  }

  fun setRelativeSourceRadiusShortSide(radius: Double) {
    relativeSourceRadiusShortSide = radius
  }

  fun setDestinationPosition(x: Float, y: Float) {
    setSource(mapX(toSource, x, y), mapY(toSource, x, y))
  }

  /**
   * The offset is added in destination coordinates, and the sum is mapped back to source.
   */
  fun setDestinationPositionOffset(x: Float, y: Float) {
    setDestinationPosition(destinationPositionX + x, destinationPositionY + y)
  }

  fun setDestinationRadius(radius: Float) {
    destinationRadius = radius
  }

  /** Places the sprite in destination coordinates; radius and rotation stay as they are if not given. */
  fun setDestination(x: Float, y: Float, radius: Float = destinationRadius, rotation: Float = destinationRotation) {
    // Default arguments were read from the state before this call, so the old radius and rotation
    // are written back unchanged.
    setDestinationPosition(x, y)
    destinationRadius = radius
    destinationRotation = rotation
  }

  fun setDestination(x: Float, y: Float, width: Float, height: Float, rotation: Float) {
    // The width is passed as the radius, which sets sourceWidth; the height is set afterwards.
    setDestination(x, y, width, rotation)
    destinationHeight = height
  }

  fun useIn(mark: RecyclerMark): TransformedVector = mark.recycleLater(this)

  fun alsoRecyclable(mark: RecyclerMark): TransformedVector = mark.recycleLater(this)

  /**
   * Recycles even when block throws, so the instance must not be kept after the block.
   */
  inline fun <R> recycleWithResult(block: (TransformedVector) -> R): R = try {
    block(this)
  } finally {
    recycle()
  }

  override fun recycle() = Companion.recycle(this)

  override fun onRecycle() {
    updateTransformation(null, 0, 0)
    setSource(0f, 0f)
    sourceWidth = 0f
    sourceHeight = 0f
    sourceRotation = 0f
  }

  companion object : Recycler<TransformedVector>(100, { TransformedVector() }) {
    private fun mapX(m: FloatArray, x: Float, y: Float) = m[0] * x + m[1] * y + m[2]
    private fun mapY(m: FloatArray, x: Float, y: Float) = m[3] * x + m[4] * y + m[5]

    /**
     * An angle in degrees mapped with [m]: the turn that [m] gives its direction is added, so the winding
     * of the input is kept. Mirroring reverses the direction.
     */
    private fun mapAngle(m: FloatArray, degrees: Float): Float {
      val rad = Math.toRadians(degrees.toDouble())
      val x = cos(rad)
      val y = sin(rad)
      // Only the linear part maps the unit direction; translation cannot turn an angle.
      val mapped = Math.toDegrees(atan2(m[3] * x + m[4] * y, m[0] * x + m[1] * y))
      // The turn is brought into (-180, 180] and added to the input, which keeps the input's
      // winding. Under identity, 350 maps to -10 through atan2; the turn of (-360 % 360) is 0, so
      // the result is 350.
      var turn = (mapped - degrees) % 360.0
      if (turn > 180.0) turn -= 360.0 else if (turn <= -180.0) turn += 360.0
      return (degrees + turn).toFloat()
    }
  }
}
