package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * A watermark image put into a corner (or the centre) of the result. [size] is its long side and
 * [inset] its distance from the image edges, both relative to the shorter image side.
 */
open class WatermarkSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  enum class Alignment {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CENTER
  }

  object Event {
    private const val CLASS = "WatermarkSettings"
    const val IMAGE = "$CLASS.IMAGE"
    const val ALIGNMENT = "$CLASS.ALIGNMENT"
    const val INSET = "$CLASS.INSET"
    const val SIZE = "$CLASS.SIZE"
  }

  /** The watermark image, or null for none. */
  var watermark: ImageSource? by value(null, callOnChange = Event.IMAGE)

  var alignment: Alignment by value(Alignment.BOTTOM_RIGHT, callOnChange = Event.ALIGNMENT)

  var inset: Float by value(0.05f, callOnChange = Event.INSET)

  var size: Float by value(0.2f, callOnChange = Event.SIZE)

  fun hasWatermark() = watermark != null

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<WatermarkSettings> {
      override fun createFromParcel(source: Parcel) = WatermarkSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<WatermarkSettings>(size)
    }
  }
}
