package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The colour adjustments of the image. Each value is 0 for no change (gamma 1) and runs from -1 to
 * 1 (contrast and shadow up to 2, gamma from 0.5 to 2). Clarity and sharpness have operations of
 * their own and so events of their own; the rest mark the preview dirty.
 */
open class ColorAdjustmentSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  object Event {
    private const val CLASS = "ColorAdjustmentSettings"
    const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
    const val CLARITY = "$CLASS.CLARITY"
    const val SHARPNESS = "$CLASS.SHARPNESS"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  var brightness: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var contrast: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var saturation: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var gamma: Float by value(1f, callOnChange = Event.PREVIEW_DIRTY)
  var temperature: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var exposure: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var shadow: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var highlight: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var whites: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var blacks: Float by value(0f, callOnChange = Event.PREVIEW_DIRTY)
  var clarity: Float by value(0f, callOnChange = Event.CLARITY)
  var sharpness: Float by value(0f, callOnChange = Event.SHARPNESS)


  /** Sets every adjustment back to no change. */
  fun setDefaultValues() {
    brightness = 0f
    contrast = 0f
    saturation = 0f
    gamma = 1f
    temperature = 0f
    exposure = 0f
    shadow = 0f
    highlight = 0f
    whites = 0f
    blacks = 0f
    clarity = 0f
    sharpness = 0f
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ColorAdjustmentSettings> {
      override fun createFromParcel(source: Parcel) = ColorAdjustmentSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<ColorAdjustmentSettings>(size)
    }
  }
}
