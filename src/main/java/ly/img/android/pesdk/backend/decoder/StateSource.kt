/*
 * Pairs an image uri with the drawable states it is shown in, and carries both across a Parcel:
 * the uri as a Parcelable, then the state list as an int array.
 */
package ly.img.android.pesdk.backend.decoder

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.DrawableState

/** One image of a stateful [ImageSource]: the image at [uri] is shown in the states [drawableState]. */
class StateSource(
  @JvmField val uri: Uri,
  @JvmField val drawableState: DrawableState
) : Parcelable {

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(uri, flags)
    dest.writeIntArray(drawableState.stateList)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<StateSource> {
      // Reads in the same order as writeToParcel; a missing uri becomes Uri.EMPTY and a missing
      // array an empty state list.
      override fun createFromParcel(source: Parcel) = StateSource(
        source.readParcelable(Uri::class.java.classLoader) ?: Uri.EMPTY,
        DrawableState(source.createIntArray() ?: IntArray(0))
      )

      override fun newArray(size: Int) = arrayOfNulls<StateSource>(size)
    }
  }
}
