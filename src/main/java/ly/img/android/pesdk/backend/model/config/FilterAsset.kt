package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A filter that the filter settings hold. This base class is the filter that leaves the image as
 * it is ([NONE_FILTER]); [LutColorFilterAsset] and [DuotoneFilterAsset] change colors.
 */
open class FilterAsset : AbstractAsset {

    constructor(id: String) : super(id)

    protected constructor(parcel: Parcel) : super(parcel)

    val isNoneFilter: Boolean
        get() = javaClass == FilterAsset::class.java

    override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as FilterAsset).id == id

    override fun hashCode() = id.hashCode()

    override fun getConfigType(): Class<out AbstractAsset> = FilterAsset::class.java

    companion object {
        const val NONE_FILTER_ID = "imgly_filter_none"

        @JvmField
        val NONE_FILTER = FilterAsset(NONE_FILTER_ID)

        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterAsset> {
            override fun createFromParcel(source: Parcel) = FilterAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<FilterAsset>(size)
        }
    }
}
