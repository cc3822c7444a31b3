/*
 * Holds the content and style of a text layer and copies it either as a Parcelable or as a clone.
 * The alignment is parcelled by its enum ordinal and rebuilt through Paint.Align.values(). The
 * font is written as a nested FontAsset and may be null.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable

/**
 * What a text layer shows: the text, its alignment, font, color and background color.
 * Without a font the system's default typeface is used.
 */
class TextStickerConfig(
    var text: String,
    var align: Paint.Align,
    var font: FontAsset?,
    var color: Int,
    var backgroundColor: Int
) : Parcelable, Cloneable {

    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        Paint.Align.values()[parcel.readInt()],
        parcel.readParcelable(FontAsset::class.java.classLoader),
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * Falls back to Typeface.DEFAULT when no font is set; otherwise the FontAsset's shared cache
     * loads the typeface or reuses it.
     */
    val typeface: Typeface
        get() = font?.typeface ?: Typeface.DEFAULT

    /**
     * A shallow copy: the font asset is shared, and the other fields are values or immutable
     * strings.
     */
    public override fun clone(): TextStickerConfig = TextStickerConfig(text, align, font, color, backgroundColor)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeInt(align.ordinal)
        dest.writeParcelable(font, flags)
        dest.writeInt(color)
        dest.writeInt(backgroundColor)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?) = other is TextStickerConfig && other.text == text && other.align == align &&
        other.font == font && other.color == color && other.backgroundColor == backgroundColor

    /**
     * Mixes all five fields, counting a null font as 0, so it agrees with equals.
     */
    override fun hashCode() = ((text.hashCode() * 31 + align.hashCode()) * 31 + (font?.hashCode() ?: 0)) * 31 + color * 17 + backgroundColor

    companion object {
        /** The placeholder a text layer holds until it gets its config. */
        @JvmField
        val NO_CONFIG = TextStickerConfig("", Paint.Align.LEFT, null, Color.WHITE, Color.TRANSPARENT)

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextStickerConfig> {
            override fun createFromParcel(source: Parcel) = TextStickerConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<TextStickerConfig>(size)
        }
    }
}
