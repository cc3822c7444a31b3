package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * A filter that maps colors through a lookup table image: [horizontalTileCount] x
 * [verticalTileCount] tiles, one per blue level, each tile a red (x) by green (y) grid, the whole
 * image [textureSize] pixels wide.
 */
open class LutColorFilterAsset @JvmOverloads constructor(
    id: String,
    val lutSource: ImageSource,
    val horizontalTileCount: Int = 5,
    val verticalTileCount: Int = 5,
    val textureSize: Int = 512
) : FilterAsset(id) {

    protected constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(lutSource, flags)
        dest.writeInt(horizontalTileCount)
        dest.writeInt(verticalTileCount)
        dest.writeInt(textureSize)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LutColorFilterAsset> {
            override fun createFromParcel(source: Parcel) = LutColorFilterAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<LutColorFilterAsset>(size)
        }
    }
}
