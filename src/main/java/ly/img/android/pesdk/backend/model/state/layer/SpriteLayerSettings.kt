package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/**
 * Settings of a layer that places one sprite (a sticker or a text) on the image: its position,
 * size and rotation relative to the image, its flips, its colour filter and the time range in which
 * it is shown. Each event is dispatched once plain ([Event]) and once with the class name in front
 * ([getSpriteEventName]).
 */
abstract class SpriteLayerSettings : AbsLayerSettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  object Event {
    private const val CLASS = "SpriteLayer"
    const val POSITION = "$CLASS.POSITION"
    const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"
    const val FLIP_HORIZONTAL = "$CLASS.FLIP_HORIZONTAL"
    const val FLIP_VERTICAL = "$CLASS.FLIP_VERTICAL"
    const val COLOR_FILTER = "$CLASS.COLOR_FILTER"
    const val SOLID_COLOR = "$CLASS.SOLID_COLOR"
    const val COLORIZE_COLOR = "$CLASS.COLORIZE_COLOR"
    const val START_TIME = "$CLASS.START_TIME"
    const val END_TIME = "$CLASS.END_TIME"
  }

  /** The centre, relative to the image width (0 left, 1 right). */
  protected var normalizedXValue: Double by value(0.5)

  /** The centre, relative to the image height (0 top, 1 bottom). */
  protected var normalizedYValue: Double by value(0.5)

  /** The rotation in degrees. */
  protected var rotationValue: Float by value(0f)

  /** False until the layer was placed, so its layer places it on first draw. */
  protected var hasInitialPosition: Boolean by value(false)

  private var horizontalFlippedValue: Boolean by value(false)
  private var solidColorValue: Int by value(0)
  private var colorizeColorValue: Int by value(0)
  private var brightnessValue: Float by value(0f)
  private var contrastValue: Float by value(0f)
  private var saturationValue: Float by value(0f)
  private var opacityValue: Float by value(1f)
  private var startTimeValue: Long by value(0L, revertStrategy = RevertStrategy.PRIMITIVE)
  private var endTimeValue: Long by value(Long.MAX_VALUE, revertStrategy = RevertStrategy.PRIMITIVE)

  /** The event name of [event] for this kind of sprite, e.g. "ImageStickerLayerSettings.[event]". */
  abstract fun getSpriteEventName(event: String): String

  /** Places the sprite: centre relative to the image, rotation in degrees and relative size. */
  abstract fun setPosition(x: Double, y: Double, angle: Float, size: Double): SpriteLayerSettings

  fun hasInitialPosition() = hasInitialPosition

  override val editModeEvent: String
    get() = getSpriteEventName("EDIT_MODE")

  protected fun dispatchSpriteEvent(event: String) {
    dispatchEvent(event)
    dispatchEvent(getSpriteEventName(event))
  }

  val spriteX: Double
    get() = normalizedXValue

  val spriteY: Double
    get() = normalizedYValue

  val rotation: Float
    get() = rotationValue

  var stickerRotation: Float
    get() = rotationValue
    @JvmName("setStickerRotationValue")
    set(value) = setStickerRotation(value)

  fun setStickerRotation(rotation: Float) {
    rotationValue = rotation
    dispatchSpriteEvent(Event.POSITION)
  }

  var isHorizontalFlipped: Boolean
    get() = horizontalFlippedValue
    set(value) {
      if (horizontalFlippedValue != value) {
        horizontalFlippedValue = value
        dispatchSpriteEvent(Event.FLIP_HORIZONTAL)
      }
    }

  fun flipHorizontal() {
    isHorizontalFlipped = !isHorizontalFlipped
  }

  /** A vertical flip is a horizontal one turned by 180 degrees. */
  fun flipVertical() {
    horizontalFlippedValue = !horizontalFlippedValue
    rotationValue = (rotationValue + 180f) % 360f
    dispatchSpriteEvent(Event.FLIP_VERTICAL)
    dispatchSpriteEvent(Event.POSITION)
  }

  /** A colour that replaces every colour of the sprite, keeping its alpha; 0 for none. */
  var solidColor: Int
    get() = solidColorValue
    set(value) {
      solidColorValue = value
      dispatchSpriteEvent(Event.SOLID_COLOR)
      dispatchSpriteEvent(Event.COLOR_FILTER)
    }

  /** A colour the sprite's grey values are tinted with; 0 for none. */
  var colorizeColor: Int
    get() = colorizeColorValue
    set(value) {
      colorizeColorValue = value
      dispatchSpriteEvent(Event.COLORIZE_COLOR)
      dispatchSpriteEvent(Event.COLOR_FILTER)
    }

  @Deprecated("Use solidColor instead.", ReplaceWith("solidColor"))
  var tintColor: Int
    get() = solidColor
    set(value) {
      solidColor = value
    }

  @Deprecated("Use colorizeColor instead.", ReplaceWith("colorizeColor"))
  var inkColor: Int
    get() = colorizeColor
    set(value) {
      colorizeColor = value
    }

  /** Brightness change from -1 to 1, 0 keeps it. */
  var brightness: Float
    get() = brightnessValue
    set(value) {
      brightnessValue = value
      dispatchSpriteEvent(Event.COLOR_FILTER)
    }

  /** Contrast change from -1 to 1, 0 keeps it. */
  var contrast: Float
    get() = contrastValue
    set(value) {
      contrastValue = value
      dispatchSpriteEvent(Event.COLOR_FILTER)
    }

  /** Saturation change from -1 (grey) to 1, 0 keeps it. */
  var saturation: Float
    get() = saturationValue
    set(value) {
      saturationValue = value
      dispatchSpriteEvent(Event.COLOR_FILTER)
    }

  fun getOpacity(): Float = opacityValue

  fun setOpacity(opacity: Float) {
    opacityValue = opacity
    dispatchSpriteEvent(Event.COLOR_FILTER)
  }

  /** The colour filter made of the colours, brightness, contrast, saturation and opacity. */
  val colorMatrix: ColorMatrix
    get() = ColorMatrix().apply {
      val solid = solidColorValue
      val colorize = colorizeColorValue
      when {
        solid != 0 -> set(floatArrayOf(
          0f, 0f, 0f, 0f, Color.red(solid).toFloat(),
          0f, 0f, 0f, 0f, Color.green(solid).toFloat(),
          0f, 0f, 0f, 0f, Color.blue(solid).toFloat(),
          0f, 0f, 0f, Color.alpha(solid) / 255f, 0f
        ))
        colorize != 0 -> {
          // The luminance of each pixel scales the colour.
          val r = Color.red(colorize) / 255f
          val g = Color.green(colorize) / 255f
          val b = Color.blue(colorize) / 255f
          set(floatArrayOf(
            0.299f * r, 0.587f * r, 0.114f * r, 0f, 0f,
            0.299f * g, 0.587f * g, 0.114f * g, 0f, 0f,
            0.299f * b, 0.587f * b, 0.114f * b, 0f, 0f,
            0f, 0f, 0f, Color.alpha(colorize) / 255f, 0f
          ))
        }
      }
      postConcat(ColorMatrix().apply { setSaturation(saturationValue + 1f) })
      val scale = contrastValue + 1f
      val translate = (1f - scale) * 127.5f + brightnessValue * 255f
      postConcat(ColorMatrix(floatArrayOf(
        scale, 0f, 0f, 0f, translate,
        0f, scale, 0f, 0f, translate,
        0f, 0f, scale, 0f, translate,
        0f, 0f, 0f, opacityValue, 0f
      )))
    }

  /** The time from which the sprite is shown. */
  var startTimeInNano: Long
    get() = startTimeValue
    set(value) {
      startTimeValue = value
      dispatchSpriteEvent(Event.START_TIME)
    }

  /** The time until which the sprite is shown; a negative value shows it to the end. */
  var endTimeInNano: Long
    get() = endTimeValue
    set(value) {
      endTimeValue = if (value < 0) Long.MAX_VALUE else value
      dispatchSpriteEvent(Event.END_TIME)
    }
}
