package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

/**
 * [SaveSettings] with the encoding of a video result.
 */
open class VideoEditorSaveSettings(parcel: Parcel? = null) : SaveSettings(parcel) {

  /** Frames per second of the result; -1 keeps the source frame rate. */
  var exportFrameRate: Int by value(-1)

  /** Bit rate of the result in bits per second; -1 lets the encoder choose. */
  var bitRate: Int by value(-1)

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoEditorSaveSettings> {
      override fun createFromParcel(source: Parcel) = VideoEditorSaveSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<VideoEditorSaveSettings>(size)
    }
  }
}
