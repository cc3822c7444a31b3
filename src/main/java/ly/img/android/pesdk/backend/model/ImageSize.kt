package ly.img.android.pesdk.backend.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The pixel size of an image. [realWidth] and [realHeight] are the stored size; [width] and [height]
 * are the size as shown, with the [rotation] in degrees applied.
 */
class ImageSize @JvmOverloads constructor(
  @JvmField val realWidth: Int,
  @JvmField val realHeight: Int,
  @JvmField val rotation: Int = 0
) : Parcelable {

  @JvmField
  val width: Int = if (rotation % 180 == 0) realWidth else realHeight

  @JvmField
  val height: Int = if (rotation % 180 == 0) realHeight else realWidth

  val isZero: Boolean
    get() = width == 0 || height == 0

  /** Width divided by height, as shown. */
  val aspect: Float
    get() = width.toFloat() / height

  override fun toString() = "ImageSize(width=$width, height=$height, rotation=$rotation)"

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(realWidth)
    dest.writeInt(realHeight)
    dest.writeInt(rotation)
  }

  companion object {
    @JvmField
    val ZERO = ImageSize(0, 0)

    @JvmField
    val CREATOR = object : Parcelable.Creator<ImageSize> {
      override fun createFromParcel(source: Parcel) = ImageSize(source.readInt(), source.readInt(), source.readInt())
      override fun newArray(size: Int) = arrayOfNulls<ImageSize>(size)
    }
  }
}
