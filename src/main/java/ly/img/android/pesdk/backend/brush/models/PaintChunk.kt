package ly.img.android.pesdk.backend.brush.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One stroke of a [Brush]: its points, relative to the image (0 to 1 on each axis), in order.
 */
class PaintChunk(val brush: Brush) : Parcelable {
    private var pointData = FloatArray(32)
    private var pointCount = 0

    private constructor(parcel: Parcel) : this(parcel.readParcelable<Brush>(Brush::class.java.classLoader)!!) {
        pointData = parcel.createFloatArray()!!
        pointCount = pointData.size / 2
    }

    /** The points so far, as x, y pairs (a copy). */
    val points: FloatArray
        @Synchronized get() = pointData.copyOf(pointCount * 2)

    @Synchronized
    fun addPoint(x: Float, y: Float) {
        if (pointCount * 2 + 2 > pointData.size) pointData = pointData.copyOf(pointData.size * 2)
        pointData[pointCount * 2] = x
        pointData[pointCount * 2 + 1] = y
        pointCount++
    }

    /** A copy with the points so far, which later points don't change. */
    @Synchronized
    fun copy(): PaintChunk = PaintChunk(brush).also {
        it.pointData = points
        it.pointCount = pointCount
    }

    @Synchronized
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(brush, flags)
        dest.writeFloatArray(points)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaintChunk> {
            override fun createFromParcel(source: Parcel) = PaintChunk(source)
            override fun newArray(size: Int) = arrayOfNulls<PaintChunk>(size)
        }
    }
}
