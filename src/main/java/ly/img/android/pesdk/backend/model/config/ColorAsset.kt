/*
 * Wraps one ARGB color int as a Parcelable, written and read as a single int. Equality and the
 * hash both use only that int, so two instances of the same color are interchangeable, for example
 * as map keys.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/** A color (ARGB) that a color list offers. */
class ColorAsset(val color: Int) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(color)

    override fun describeContents(): Int = 0

    override fun equals(other: Any?) = other is ColorAsset && other.color == color

    override fun hashCode() = color

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorAsset> {
            override fun createFromParcel(source: Parcel) = ColorAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorAsset>(size)
        }
    }
}
