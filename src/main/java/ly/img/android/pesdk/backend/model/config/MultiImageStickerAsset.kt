/*
 * Groups sticker variants under one parent sticker, which takes its image and option mode from the
 * first variant. Each variant gets this sticker's id as its parentId, both when built and when
 * read from a parcel, so a variant can be traced back to its group.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A sticker with several variants (e.g. one image in different styles), each an
 * [ImageStickerAsset] with an id of its own; the first variant is the default.
 */
open class MultiImageStickerAsset : ImageStickerAsset {
    private val variants: List<ImageStickerAsset>

    /**
     * An empty variant list makes first() throw NoSuchElementException.
     */
    constructor(id: String, variants: List<ImageStickerAsset>) : super(id, variants.first().stickerSource, variants.first().optionMode) {
        this.variants = variants.onEach { it.parentId = id }
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        val list = ArrayList<ImageStickerAsset>()
        @Suppress("DEPRECATION")
        parcel.readList(list, ImageStickerAsset::class.java.classLoader)
        variants = list.onEach { it.parentId = id }
    }

    override fun getVariantCount(): Int = variants.size

    override fun getVariantAsset(index: Int): ImageStickerAsset = variants[index]

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The variant list follows the base fields, matching the read order in the parcel
        // constructor.
        dest.writeList(variants)
    }

    /**
     * Variants are compared element by element in order, so the same variants in another order
     * make a different sticker.
     */
    override fun equals(other: Any?) = other is MultiImageStickerAsset && other.id == id && other.variants == variants

    override fun hashCode() = 31 * id.hashCode() + variants.hashCode()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MultiImageStickerAsset> {
            override fun createFromParcel(source: Parcel) = MultiImageStickerAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<MultiImageStickerAsset>(size)
        }
    }
}
