package ly.img.android.pesdk.backend.model.config

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.ImageSource

@Suppress("MemberVisibilityCanBePrivate")
open class ImageStickerAsset : AbstractAsset {
    val stickerSource: ImageSource
    val optionMode: OPTION_MODE?

    enum class OPTION_MODE {
        NO_OPTIONS,
        SOLID_STICKER,
        COLORIZED_STICKER,
        ADJUSTMENT_OPTIONS;

        companion object {
            /**
             * Aliases for renamed modes; they point at existing constants rather than adding new
             * enum entries, so ordinals are unaffected.
             */
            @Deprecated("")
            @JvmField
            var INK_STICKER : OPTION_MODE = COLORIZED_STICKER
            @Deprecated("")
            @JvmField
            var TINT_STICKER : OPTION_MODE = SOLID_STICKER
        }
    }


    /**
     * Constructor for a new asset.
     *
     * @param id            of the asset
     * @param stickerSource instance of an Source to this sticker
     */
    @JvmOverloads
    constructor(id: String?, stickerSource: ImageSource, optionMode: OPTION_MODE? = OPTION_MODE.NO_OPTIONS) : super(id!!) {
        this.stickerSource = stickerSource
        this.optionMode = optionMode
    }

    /**
     * Constructor for a new asset.
     *
     * @param id        of the asset
     * @param stickerId resource id of this sticker
     */
    @JvmOverloads
    constructor(id: String?, stickerId: Int, optionMode: OPTION_MODE? = OPTION_MODE.NO_OPTIONS) : super(id!!) {
        this.stickerSource = ImageSource.create(stickerId)
        this.optionMode = optionMode
    }


    open fun hasVariants(): Boolean {
        // True only for two or more variants; a single source counts as no variants.
        return getVariantCount() > 1
    }

    open fun getVariantCount(): Int {
        return stickerSource.getVariantCount()
    }

    // Added: the layer settings read the count as a property; the JVM name keeps it apart from getVariantCount().
    val variantCount: Int
        @JvmName("variantCountValue") get() = getVariantCount()

    open fun getVariantAsset(index: Int): ImageStickerAsset {
        val variant = stickerSource.getVariant(index)
        // Each variant keeps this asset's id and option mode, so variants share one id.
        return ImageStickerAsset(id, variant, optionMode)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as ImageStickerAsset

        // Both stickerSource and optionMode take part in equality, matching hashCode.
        if (stickerSource != other.stickerSource) return false
        if (optionMode != other.optionMode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stickerSource.hashCode()
        result = 31 * result + optionMode.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(stickerSource, flags)
        // -1 encodes a null optionMode; the parcel constructor maps it back to null.
        dest.writeInt(optionMode?.ordinal ?: -1)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        stickerSource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
        val modeOrdinal = parcel.readInt()
        // Relies on enum ordinals, so reordering OPTION_MODE entries changes what existing parcels
        // decode to.
        optionMode = if (modeOrdinal == -1) null else OPTION_MODE.values()[modeOrdinal]
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getConfigType(): Class<out AbstractAsset> {
        return ImageStickerAsset::class.java
    }

    companion object {

        @JvmField
        var PERSONAL_STICKER_OPTION_MODE: OPTION_MODE = OPTION_MODE.NO_OPTIONS
        /**
         * Use this static method to create a temporary asset image from a data URI.
         *
         * @param dataUri a data URI containing the image. The uri will be passed to `ImageSource.create` to create the asset.
         */
        @JvmStatic
        fun createTemporaryStickerAsset(dataUri: Uri?): ImageStickerAsset {
            val imageSource = ImageSource.create(dataUri)
            // Applied only in the URI overload; the base64 and ImageSource overloads leave
            // rotation as is.
            imageSource.fixExifRotation()
            // A random UUID gives each upload its own id, so repeated uploads of the same file do
            // not share an id.
            val imageStickerAsset = ImageStickerAsset("imgly_upload_" + UUID.randomUUID(), imageSource, PERSONAL_STICKER_OPTION_MODE)
            imageStickerAsset.flagAsTemporary()
            return imageStickerAsset
        }

        @JvmStatic
        fun createTemporaryStickerAsset(id: String?, base64: String?): ImageStickerAsset {
            val imageSource = ImageSource.createFromBase64String(base64)
            // Unlike the other overloads, the caller supplies the id; a null id throws in the
            // constructor.
            val imageStickerAsset = ImageStickerAsset(id, imageSource, PERSONAL_STICKER_OPTION_MODE)
            imageStickerAsset.flagAsTemporary()
            return imageStickerAsset
        }

        /**
         * Use this static method to create a temporary asset image from a ImageSource.
         *
         * @param imageSource ImageSource resource or download ImageSource
         */
        @JvmStatic
        fun createTemporaryStickerAsset(imageSource: ImageSource): ImageStickerAsset {
            val imageStickerAsset = ImageStickerAsset("imgly_upload_" + UUID.randomUUID(), imageSource, PERSONAL_STICKER_OPTION_MODE)
            imageStickerAsset.flagAsTemporary()
            return imageStickerAsset
        }


        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerAsset> = object : Parcelable.Creator<ImageStickerAsset> {
            override fun createFromParcel(source: Parcel): ImageStickerAsset // read and instantiate the object
            {
                return ImageStickerAsset(source)
            }

            override fun newArray(size: Int): Array<ImageStickerAsset?>  // create an array of the desired size
            {
                return arrayOfNulls(size)
            }
        }

    }
}
