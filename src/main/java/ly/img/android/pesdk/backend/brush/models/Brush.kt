package ly.img.android.pesdk.backend.brush.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A round brush: [size] is its diameter relative to the image (as the brush settings hold it),
 * [hardness] from 0 (soft edge all the way) to 1 (hard edge), [color] its ARGB color.
 */
data class Brush(val size: Float, val hardness: Float, val color: Int) : Parcelable {

    /** Half the size, relative to the image. */
    val radius: Double
        get() = size / 2.0

    /** Distance between two dabs along a stroke, relative to the image. */
    val stepSize: Double
        get() = radius * STEP_PER_RADIUS

    private constructor(parcel: Parcel) : this(parcel.readFloat(), parcel.readFloat(), parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(size)
        dest.writeFloat(hardness)
        dest.writeInt(color)
    }

    override fun describeContents(): Int = 0

    companion object {
        private const val STEP_PER_RADIUS = 0.1

        @JvmField
        val CREATOR = object : Parcelable.Creator<Brush> {
            override fun createFromParcel(source: Parcel) = Brush(source)
            override fun newArray(size: Int) = arrayOfNulls<Brush>(size)
        }
    }
}
