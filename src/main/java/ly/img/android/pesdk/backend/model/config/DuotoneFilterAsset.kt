package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/** A filter that maps the luminance of each pixel onto a blend from [darkColor] to [lightColor]. */
open class DuotoneFilterAsset(id: String, val lightColor: Int, val darkColor: Int) : FilterAsset(id) {

    protected constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt(), parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(lightColor)
        dest.writeInt(darkColor)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DuotoneFilterAsset> {
            override fun createFromParcel(source: Parcel) = DuotoneFilterAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<DuotoneFilterAsset>(size)
        }
    }
}
