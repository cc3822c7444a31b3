/*
 * Describes a text banner background: an image, the id of the font drawn on it and insets kept
 * relative to size. It travels through Android Parcel, where the Parcel constructor must read the
 * image, font id and insets in the same order that writeToParcel writes them. The companion holds
 * four fixed presets plus the CREATOR that rebuilds instances from a parcel.
 */
package ly.img.android.pesdk.backend.text_design.model

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.kotlin_extension.KParcelable

data class TextDesignBanderole(
    internal val image: ImageSource,
    internal val fontId: String,
    private val relativeInsets: MultiRect)
    : KParcelable
{
    // Each !! throws if the parcel holds null for that slot, so only non-null values written by
    // writeToParcel can be read back.
    constructor(p: Parcel) : this(
        image = p.readParcelable(ImageSource::class.java.classLoader)!!,
        fontId = p.readString()!!,
        relativeInsets = p.readParcelable(MultiRect::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(image, 0)
        dest.writeString(fontId)
        dest.writeParcelable(relativeInsets, 0)
    }

    // Passes the given width to scaleSize on the rect returned by
    // MultiRect.obtain(relativeInsets), turning the stored relative values into insets for that
    // width.
    fun insets(width: Float): MultiRect{
        return MultiRect.obtain(relativeInsets).scaleSize(width)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBanderole> = object : Parcelable.Creator<TextDesignBanderole> {
            // Delegates to the Parcel constructor, so its read order governs decoding.
            override fun createFromParcel(source: Parcel): TextDesignBanderole = TextDesignBanderole(source)
            override fun newArray(size: Int): Array<TextDesignBanderole?> = arrayOfNulls(size)
        }

        /**
         * The small, celebrate1 and celebrate2 presets share 0.05 top and bottom and 0.2 left and
         * right, differing in image and, for the celebrate ones, font.
         */
        @JvmField
        val small = TextDesignBanderole(
            image = ImageSource.create(R.drawable.imgly_text_design_asset_banderole_small),
            fontId = "imgly_font_campton_bold",
            relativeInsets = MultiRect.obtain().apply {
                top = 0.05f
                left = 0.2f
                bottom = 0.05f
                right = 0.2f
            }
        )

        /**
         * Uses 0.05 on all four sides, narrower horizontally than the other presets.
         */
        @JvmField
        val rectangle = TextDesignBanderole(
            image = ImageSource.create(R.drawable.imgly_text_design_asset_black_background),
            fontId = "imgly_font_campton_bold",
            relativeInsets = MultiRect.obtain().apply {
                top = 0.05f
                left = 0.05f
                bottom = 0.05f
                right = 0.05f
            }
        )

        @JvmField
        val celebrate1 = TextDesignBanderole(
            image = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_01),
            fontId = "imgly_font_rasa_500",
            relativeInsets = MultiRect.obtain().apply {
                top = 0.05f
                left = 0.2f
                bottom = 0.05f
                right = 0.2f
            }
        )

        @JvmField
        val celebrate2 = TextDesignBanderole(
            image = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_02),
            fontId = "imgly_font_rasa_500",
            relativeInsets = MultiRect.obtain().apply {
                top = 0.05f
                left = 0.2f
                bottom = 0.05f
                right = 0.2f
            }
        )
    }
}
