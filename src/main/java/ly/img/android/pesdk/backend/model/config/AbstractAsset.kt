package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * Base of every asset that an [ly.img.android.pesdk.linker.ConfigMap] holds by its [id].
 */
abstract class AbstractAsset : Parcelable {
    val id: String

    /** Id of the asset this one is a variant of, or null. */
    var parentId: String? = null
        internal set

    /** True for assets made at run time (a personal sticker), which are not part of any pack. */
    var isTemporary: Boolean = false
        private set

    constructor(id: String) {
        this.id = id
    }

    protected constructor(parcel: Parcel) {
        id = parcel.readString()!!
        parentId = parcel.readString()
        isTemporary = parcel.readByte() != 0.toByte()
    }

    fun flagAsTemporary() {
        isTemporary = true
    }

    /** The class under which the asset is stored in the asset config. */
    abstract fun getConfigType(): Class<out AbstractAsset>

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(parentId)
        dest.writeByte(if (isTemporary) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "${javaClass.simpleName}(id=$id)"
}
