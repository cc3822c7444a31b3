/*
 * Holds the settings of a single text sticker layer: position, rotation, a clamped text size, a
 * width and a TextStickerConfig, with the size, width and config held in ValueImp delegates that
 * each take a RevertStrategy. The two setPosition overloads write the placement fields, store the
 * text size clamped to the companion bounds, rescale the width by the clamp ratio and then
 * dispatch events so listeners can react. The stickerWidth setter and refreshConfig also announce
 * their changes by dispatching events. The Parcel constructor and CREATOR rebuild instances from a
 * Parcel.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.clamp

/**
 * TextLayerSettings is the configuration for one particular text sticker layer.
 */
open class TextLayerSettings : SpriteLayerSettings {

  /**
   * The names that contain ".SpriteLayer." equal what getSpriteEventName builds from sprite event
   * names, for example "SpriteLayer.POSITION" gives POSITION.
   */
  object Event {
    const val CLASS = "TextLayerSettings"
    const val POSITION = "${CLASS}.SpriteLayer.POSITION"
    const val BOUNDING_BOX = "${CLASS}.BOUNDING_BOX"
    const val PLACEMENT_INVALID = "${CLASS}.SpriteLayer.PLACEMENT_INVALID"
    const val COLOR_FILTER = "${CLASS}.SpriteLayer.COLOR_FILTER"
    const val FLIP_VERTICAL = "${CLASS}.SpriteLayer.FLIP_VERTICAL"
    const val FLIP_HORIZONTAL = "${CLASS}.SpriteLayer.FLIP_HORIZONTAL"
    const val CONFIG = "${CLASS}.CONFIG"
    const val TEXT_SIZE = "${CLASS}.TEXT_SIZE"
    const val EDIT_MODE = "${CLASS}.EDIT_MODE"
    const val STATE_REVERTED = "${CLASS}.STATE_REVERTED"
    const val START_TIME = "${CLASS}.SpriteLayer.START_TIME"
    const val END_TIME = "${CLASS}.SpriteLayer.END_TIME"
  }

  constructor(stickerConfig: TextStickerConfig) : this() {
    this.stickerConfig = stickerConfig
  }

  /**
   * Raw stored size; public reads go through stickerTextSize, which clamps again.
   */
  private var stickerTextSizeValue: Double by ValueImp(
    0.05, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
  )

  private var stickerWidthValue: Double by ValueImp(
    -1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
  )

  var stickerConfig: TextStickerConfig by ValueImp(
    TextStickerConfig.NO_CONFIG, TextStickerConfig::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(Event.CONFIG), null, null, null, null, null
  )

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun layerCanvasMode(): Int? {
    return 12
  }

  /**
   * Clamps at read time with the current bounds, so changing MAX_STICKER_SCALING later also limits
   * stored values: stored 1.5 with the maximum lowered to 1.0 reads as 1.0.
   */
  val stickerTextSize: Double
    get() = MathUtils.clamp(stickerTextSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

  /**
   * This overload keeps the existing width unless the stored size really changes. It never
   * dispatches BOUNDING_BOX.
   */
  override fun setPosition(x: Double, y: Double, angle: Float, textSize: Double): TextLayerSettings {
    hasInitialPosition = true
    normalizedXValue = x
    normalizedYValue = y

    rotationValue = angle
    val sizeBefore = stickerTextSizeValue
    // The test compares against the raw request, so TEXT_SIZE fires even when clamping leaves the
    // stored value unchanged, for example requesting 3.0 while 1.5 is stored.
    if (stickerTextSizeValue != textSize) {
      stickerTextSizeValue = MathUtils.clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
      dispatchEvent(Event.TEXT_SIZE)
    }

    // The width is scaled by the clamp ratio, which is 1 when nothing was clamped, once per size
    // change. Example: textSize 3.0 with max 1.5 stores 1.5 and halves the width; asking for 3.0
    // again keeps it.
    if (stickerTextSizeValue != sizeBefore) stickerWidthValue *= stickerTextSizeValue / textSize

    dispatchEvent(Event.POSITION)
    dispatchEvent(Event.PLACEMENT_INVALID)

    return this
  }

  /**
   * The width is always reassigned, scaled by stored size over requested size: textSize 3.0 with
   * width 0.8 and maximum 1.5 stores a size of 1.5 and a width of 0.4. With no clamping the ratio
   * is 1 and the width is kept as given.
   */
  open fun setPosition(x: Double, y: Double, angle: Float, textSize: Double, stickerWidth: Double): TextLayerSettings {
    hasInitialPosition = true
    normalizedXValue = x
    normalizedYValue = y

    rotationValue = angle
    if (stickerTextSizeValue != textSize) {
      stickerTextSizeValue = clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
      dispatchEvent(Event.TEXT_SIZE)
    }

    stickerWidthValue = stickerTextSizeValue / textSize * stickerWidth

    dispatchEvent(Event.POSITION)
    dispatchEvent(Event.BOUNDING_BOX)
    dispatchEvent(Event.PLACEMENT_INVALID)

    return this
  }

  /**
   * The setter stores the value unclamped and fires both events on every assignment, even when the
   * value is unchanged.
   */
  var stickerWidth: Double
    get() = stickerWidthValue
    set(value) {
      stickerWidthValue = value
      dispatchEvent(Event.BOUNDING_BOX)
      dispatchEvent(Event.PLACEMENT_INVALID)
    }

  /**
   * Re-dispatches CONFIG without changing the config, so listeners re-read it.
   */
  open fun refreshConfig() {
    dispatchEvent(Event.CONFIG)
  }

  /**
   * settingsHandler must be set, or the !! throws a NullPointerException.
   */
  override fun createLayer(): TextGlLayer {
    if (TextGlLayer.ALLOW_SYSTEM_EMOJI) {
      return TextGlLayer(settingsHandler!!, this)
    } else {
      return TextGlLayer(settingsHandler!!, this)
    }
  }

  /**
   * Final, so subclasses cannot drop the Feature.TEXT license check.
   */
  final override fun isAllowedWithLicensed() = hasFeature(Feature.TEXT)

  override fun getSpriteEventName(event: String) = "${Event.CLASS}.$event"

  override val layerToolId: String
    get() = "imgly_tool_text_options"

  override val scaleDownFactor: Float
    get() = 1f

  override fun hasNonDefaults() = true

  override fun isSingleton(): Boolean {
    return false
  }

  companion object {
    @JvmField
    var MIN_STICKER_SCALING = 0.01

    @JvmField
    var MAX_STICKER_SCALING = 1.5

    @JvmField
    @Suppress("unused")
    val CREATOR: Parcelable.Creator<TextLayerSettings> = object : Parcelable.Creator<TextLayerSettings> {
      override fun createFromParcel(source: Parcel) = TextLayerSettings(source)

      override fun newArray(size: Int): Array<TextLayerSettings?> {
        return arrayOfNulls(size)
      }
    }

  }

  @JvmOverloads
  constructor(parcel: Parcel? = null) : super(parcel)
}
