package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * The crop of the image: its rotation (degrees, clockwise) and horizontal flip about the image
 * centre, which make the "crop space", and the crop rect, an axis parallel rect in that space in
 * image pixels that always lies inside the turned image. An aspect, if set, fixes the crop's
 * aspect ratio.
 */
open class TransformSettings : AbsLayerSettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  object Event {
    private const val CLASS = "TransformSettings"

    /** The size (and maybe place) of the crop rect changed. */
    const val CROP_RECT = "$CLASS.CROP_RECT"

    /** The crop rect moved and kept its size. */
    const val CROP_RECT_TRANSLATE = "$CLASS.CROP_RECT_TRANSLATE"
    const val ASPECT = "$CLASS.ASPECT"
    const val ROTATION = "$CLASS.ROTATION"
    const val HORIZONTAL_FLIP = "$CLASS.HORIZONTAL_FLIP"

    /** Crop, rotation or flip changed, so the image shows another part. */
    const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  /** The crop rect in crop space, or null for the whole (turned) image. */
  private val cropRectDelegate = ValueImp<RectF?>(null, RectF::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(Event.CROP_RECT))
  private var cropRectValue: RectF? by cropRectDelegate
  private var rotationValue: Float by value(0f, callOnChange = Event.ROTATION)
  private var horizontalFlippedValue: Boolean by value(false, callOnChange = Event.HORIZONTAL_FLIP)
  private var aspectValue: CropAspectAsset? by value(null, callOnChange = Event.ASPECT)

  private val loadState: LoadState by stateHandlerResolve()

  private val imageWidth: Float
    get() = loadState.sourceSize.width.toFloat()

  private val imageHeight: Float
    get() = loadState.sourceSize.height.toFloat()

  override val layerToolId: String
    get() = "imgly_tool_transform"

  override fun isSingleton() = true

  override fun layerCanvasMode(): Int? = null

  override fun createLayer(): LayerI = TransformUILayer(settingsHandler!!)


  /** The rotation in degrees, clockwise. The crop keeps showing the same part where it can. */
  var rotation: Float
    get() = rotationValue
    set(value) {
      val oldRotation = rotationValue
      if (oldRotation == value) return
      val crop = RectF().also { getCropRect(it) }
      // The crop turns with the image about the image centre.
      val matrix = Matrix().apply { setRotate(value - oldRotation, imageWidth / 2f, imageHeight / 2f) }
      val center = floatArrayOf(crop.centerX(), crop.centerY()).also { matrix.mapPoints(it) }
      val quarterTurns = Math.round((value - oldRotation) / 90f)
      val halfWidth = (if (quarterTurns % 2 != 0) crop.height() else crop.width()) / 2f
      val halfHeight = (if (quarterTurns % 2 != 0) crop.width() else crop.height()) / 2f
      val turned = RectF(center[0] - halfWidth, center[1] - halfHeight, center[0] + halfWidth, center[1] + halfHeight)
      cropRectDelegate.setValue(fitIntoImage(turned, value, horizontalFlippedValue))
      rotationValue = value
      dispatchEvent(Event.CROP_RECT)
      dispatchEvent(Event.TRANSFORMATION)
    }

  var isHorizontalFlipped: Boolean
    get() = horizontalFlippedValue
    set(value) {
      if (horizontalFlippedValue == value) return
      val crop = RectF().also { getCropRect(it) }
      // The flip mirrors the image about its own vertical axis, which turns with it.
      val centerX = imageWidth / 2f
      val centerY = imageHeight / 2f
      val mirror = Matrix().apply {
        setRotate(-rotationValue, centerX, centerY)
        postScale(-1f, 1f, centerX, centerY)
        postRotate(rotationValue, centerX, centerY)
      }
      val center = floatArrayOf(crop.centerX(), crop.centerY()).also { mirror.mapPoints(it) }
      val mirrored = RectF(crop).apply { offsetTo(center[0] - crop.width() / 2f, center[1] - crop.height() / 2f) }
      cropRectDelegate.setValue(fitIntoImage(mirrored, rotationValue, value))
      horizontalFlippedValue = value
      dispatchEvent(Event.CROP_RECT_TRANSLATE)
      dispatchEvent(Event.TRANSFORMATION)
    }

  /** The aspect of the crop, or null for a free crop. */
  val aspectConfig: CropAspectAsset?
    get() = aspectValue

  /** Fixes the crop to [aspect] (null or a free crop aspect frees it): the largest such crop about the current centre. */
  fun setAspect(aspect: CropAspectAsset?) {
    aspectValue = aspect
    if (aspect != null && !aspect.isFreeCrop) {
      val crop = RectF().also { getCropRect(it) }
      val size = fullCropRect().let { maxOf(it.width(), it.height()) } * 2f
      val width = if (aspect.aspect >= 1f) size else size * aspect.aspect
      val height = width / aspect.aspect
      applyCropRect(RectF(crop.centerX() - width / 2f, crop.centerY() - height / 2f, crop.centerX() + width / 2f, crop.centerY() + height / 2f))
      dispatchEvent(Event.TRANSFORMATION)
    }
  }

  fun flip() {
    isHorizontalFlipped = !isHorizontalFlipped
  }

  /** True if the app offers only fixed aspects and the crop matches none of them. */
  fun needForceCrop(): Boolean {
    val aspects = getSettingsModel(AssetConfig::class.java).getAssetMap(CropAspectAsset::class.java).toList()
    if (aspects.isEmpty() || aspects.any { it.isFreeCrop }) return false
    val crop = RectF().also { getCropRect(it) }
    if (crop.height() <= 0f) return false
    val cropAspect = crop.width() / crop.height()
    return aspects.none { abs(it.aspect - cropAspect) < ASPECT_TOLERANCE }
  }

  /** Writes the crop rect into [outRect]. */
  fun <T : RectF> getCropRect(outRect: T): T {
    val crop = cropRectValue
    if (crop != null) {
      outRect.set(crop.left, crop.top, crop.right, crop.bottom)
    } else {
      outRect.set(fullCropRect())
    }
    return outRect
  }

  fun obtainCropRect(): MultiRect = getCropRect(MultiRect.obtain())

  /** Sets the crop rect, limited to the turned image; dispatches [Event.CROP_RECT] or [Event.CROP_RECT_TRANSLATE]. */
  fun setCropRect(cropRect: RectF) {
    applyCropRect(RectF(cropRect))
    dispatchEvent(Event.TRANSFORMATION)
  }

  /** Sets the crop back to the whole image, in the current aspect. */
  fun resetCrop() {
    applyCropRect(null)
    setAspect(aspectValue)
    dispatchEvent(Event.TRANSFORMATION)
  }

  /** The transformation from image pixels into crop space; recycle it. */
  fun obtainImageTransformation(): Transformation = Transformation.obtain().also {
    it.setImageTransformation()
  }

  private fun Matrix.setImageTransformation(rotation: Float = rotationValue, flipped: Boolean = horizontalFlippedValue) {
    val centerX = imageWidth / 2f
    val centerY = imageHeight / 2f
    reset()
    if (flipped) postScale(-1f, 1f, centerX, centerY)
    postRotate(rotation, centerX, centerY)
  }

  /**
   * Writes the crop rect, as it lies in the target space of [transformation] (which starts with
   * the image transformation, like the world transformation of the preview), into [outRect].
   */
  fun <T : RectF> getFitRect(outRect: T, transformation: Matrix): T {
    val matrix = Matrix().apply {
      Matrix().apply { setImageTransformation() }.invert(this)
      postConcat(transformation)
    }
    val rect = RectF().also { getCropRect(it) }
    matrix.mapRect(rect)
    outRect.set(rect.left, rect.top, rect.right, rect.bottom)
    return outRect
  }

  fun obtainFitRect(transformation: Matrix): MultiRect = getFitRect(MultiRect.obtain(), transformation)

  /** The source is known: a crop made for another image size starts again from the whole image. */
  fun onImageRectChanged(loadState: LoadState) {
    if (loadState.sourceSize.isZero) return
    val crop = cropRectValue
    if (crop != null && crop == fitIntoImage(RectF(crop))) return
    cropRectValue = null
    val aspect = aspectValue ?: getSettingsModel(AssetConfig::class.java)
      .getAssetMap(CropAspectAsset::class.java).toList()
      .takeIf { aspects -> aspects.isNotEmpty() && aspects.none { it.isFreeCrop } }?.first()
    setAspect(aspect)
    dispatchEvent(Event.CROP_RECT)
    dispatchEvent(Event.TRANSFORMATION)
  }

  override fun hasNonDefaults(): Boolean {
    if (rotationValue % 360f != 0f || horizontalFlippedValue) return true
    val crop = cropRectValue ?: return false
    return crop != fullCropRect()
  }

  override fun reset() {
    super.reset()
    rotationValue = 0f
    horizontalFlippedValue = false
    aspectValue = null
    cropRectValue = null
  }

  /** The turned image's bounds in crop space. */
  private fun fullCropRect(): RectF {
    val rect = RectF(0f, 0f, imageWidth, imageHeight)
    Matrix().apply { setImageTransformation() }.mapRect(rect)
    return rect
  }

  private fun applyCropRect(crop: RectF?) {
    val old = RectF().also { getCropRect(it) }
    val new = crop?.let { fitIntoImage(it) }
    if (new == null) {
      cropRectValue = null
      return
    }
    if (old == new) return
    if (abs(old.width() - new.width()) < 0.5f && abs(old.height() - new.height()) < 0.5f) {
      // Only a move: the delegate would announce a new size, so the move is announced alone.
      cropRectDelegate.setValue(new)
      dispatchEvent(Event.CROP_RECT_TRANSLATE)
    } else {
      cropRectValue = new
    }
  }

  /**
   * Limits [crop] to the turned image: its centre is moved into the image and it is shrunk about
   * the centre, keeping its aspect, until each corner lies in the image.
   */
  private fun fitIntoImage(crop: RectF, rotation: Float = rotationValue, flipped: Boolean = horizontalFlippedValue): RectF {
    if (imageWidth <= 0f || imageHeight <= 0f) return crop
    val toCrop = Matrix().apply { setImageTransformation(rotation, flipped) }
    val toImage = Matrix().apply { toCrop.invert(this) }
    val center = floatArrayOf(crop.centerX(), crop.centerY()).also { toImage.mapPoints(it) }
    center[0] = center[0].coerceIn(0f, imageWidth)
    center[1] = center[1].coerceIn(0f, imageHeight)
    val angle = Math.toRadians(rotation.toDouble())
    val cos = abs(cos(angle)).toFloat()
    val sin = abs(sin(angle)).toFloat()
    val halfWidth = crop.width() / 2f
    val halfHeight = crop.height() / 2f
    // The half extents of the crop, seen in image space.
    val extentX = halfWidth * cos + halfHeight * sin
    val extentY = halfWidth * sin + halfHeight * cos
    var scale = 1f
    if (extentX > 0f) scale = min(scale, min(center[0], imageWidth - center[0]) / extentX)
    if (extentY > 0f) scale = min(scale, min(center[1], imageHeight - center[1]) / extentY)
    toCrop.mapPoints(center)
    return RectF(
      center[0] - halfWidth * scale, center[1] - halfHeight * scale,
      center[0] + halfWidth * scale, center[1] + halfHeight * scale
    )
  }

  companion object {
    private const val ASPECT_TOLERANCE = 0.01f

    @JvmField
    val CREATOR = object : Parcelable.Creator<TransformSettings> {
      override fun createFromParcel(source: Parcel) = TransformSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<TransformSettings>(size)
    }
  }
}
