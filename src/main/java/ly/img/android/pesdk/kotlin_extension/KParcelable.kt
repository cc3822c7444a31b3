package ly.img.android.pesdk.kotlin_extension

import android.os.Parcelable

/** A [Parcelable] without file descriptors, so only [writeToParcel] is left to write. */
interface KParcelable : Parcelable {
    override fun describeContents(): Int = 0
}
