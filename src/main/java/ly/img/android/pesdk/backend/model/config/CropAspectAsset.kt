package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.abs

/**
 * An aspect the crop can take, as width to height; a width or height of 0 means free crop.
 */
open class CropAspectAsset @JvmOverloads constructor(
    id: String,
    val width: Int,
    val height: Int,
    val name: String? = null
) : AbstractAsset(id) {

    protected constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readString())

    val isFreeCrop: Boolean
        get() = width <= 0 || height <= 0

    /** Width divided by height; -1 for free crop. */
    val aspect: Float
        get() = if (isFreeCrop) -1f else width.toFloat() / height

    /** True if both have a fixed aspect and the aspects are equal, e.g. 16:9 and 32:18. */
    fun hasEqualAspect(other: CropAspectAsset?): Boolean =
        other != null && !isFreeCrop && !other.isFreeCrop && abs(aspect - other.aspect) < ASPECT_TOLERANCE

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(name)
    }

    override fun equals(other: Any?) = other is CropAspectAsset && other.id == id && other.width == width && other.height == height

    override fun hashCode() = (id.hashCode() * 31 + width) * 31 + height

    override fun getConfigType(): Class<out AbstractAsset> = CropAspectAsset::class.java

    companion object {
        private const val ASPECT_TOLERANCE = 0.001f

        const val FREE_CROP_ID = "imgly_crop_free"

        @JvmField
        val FREE_CROP = CropAspectAsset(FREE_CROP_ID, 0, 0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
            override fun createFromParcel(source: Parcel) = CropAspectAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<CropAspectAsset>(size)
        }
    }
}
