package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The source the editor loads: an image or a video. [LoadState] holds what was found in it.
 */
open class LoadSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  object Event {
    private const val CLASS = "LoadSettings"

    /** Dispatched when [source] changes. */
    const val SOURCE = "$CLASS.SOURCE"
  }

  /** The uri of the image or video to edit. */
  var source: Uri? by value(null, callOnChange = Event.SOURCE)

  override fun hasNonDefaults() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<LoadSettings> {
      override fun createFromParcel(source: Parcel) = LoadSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<LoadSettings>(size)
    }
  }
}
