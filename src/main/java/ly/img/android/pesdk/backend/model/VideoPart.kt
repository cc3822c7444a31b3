package ly.img.android.pesdk.backend.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * A video to add to a composition, with the range of it to play. A trim end of -1 plays the video
 * to its end.
 */
open class VideoPart @JvmOverloads constructor(
  val videoSource: VideoSource,
  val trimStartInNanoseconds: Long = 0,
  val trimEndInNanoseconds: Long = -1
) : Parcelable {

  @JvmOverloads
  constructor(uri: Uri, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1) :
    this(VideoSource.create(uri), trimStartInNanoseconds, trimEndInNanoseconds)

  protected constructor(parcel: Parcel) : this(
    parcel.readParcelable<Uri>(Uri::class.java.classLoader)!!,
    parcel.readLong(),
    parcel.readLong()
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(videoSource.sourceAsUri, flags)
    dest.writeLong(trimStartInNanoseconds)
    dest.writeLong(trimEndInNanoseconds)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoPart> {
      override fun createFromParcel(source: Parcel) = VideoPart(source)
      override fun newArray(size: Int) = arrayOfNulls<VideoPart>(size)
    }
  }
}
