package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY

/**
 * A font from a file in the app's assets folder.
 *
 * @param id       of the asset
 * @param fontPath path of the font file relative to the assets folder, e.g. "fonts/my_font.ttf"
 */
open class FontAsset(id: String, val fontPath: String) : AbstractAsset(id) {

    protected constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    /** The typeface, loaded on first use; ids sharing one file share one typeface. */
    val typeface: Typeface
        get() = synchronized(typefaces) {
            typefaces.getOrPut(fontPath) { Typeface.createFromAsset(IMGLY.getAppContext().assets, fontPath) }
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(fontPath)
    }

    override fun equals(other: Any?) = other is FontAsset && other.id == id && other.fontPath == fontPath

    override fun hashCode() = 31 * id.hashCode() + fontPath.hashCode()

    override fun getConfigType(): Class<out AbstractAsset> = FontAsset::class.java

    companion object {
        private val typefaces = HashMap<String, Typeface>()

        @JvmField
        val CREATOR = object : Parcelable.Creator<FontAsset> {
            override fun createFromParcel(source: Parcel) = FontAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<FontAsset>(size)
        }
    }
}
