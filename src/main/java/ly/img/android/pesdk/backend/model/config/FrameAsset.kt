package ly.img.android.pesdk.backend.model.config

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * A frame drawn around the cropped image, either
 * - an image of a fixed aspect, stretched over the crop that has this aspect, or
 * - a nine-patch image ([capInsets] in the image's size) that fits any aspect; its border is
 *   as wide as the frame scale times the shorter side of the crop.
 */
open class FrameAsset : AbstractAsset {
    val frameSource: ImageSource?
    val aspectConfig: CropAspectAsset?
    val capInsets: Rect?

    /** The default frame scale (border width relative to the shorter side of the crop), or -1. */
    val fixedRelativeScale: Float

    /** A frame image of a fixed [aspect]. */
    constructor(id: String, aspect: CropAspectAsset, frameSource: ImageSource) : super(id) {
        this.frameSource = frameSource
        this.aspectConfig = aspect
        this.capInsets = null
        this.fixedRelativeScale = -1f
    }

    /** A nine-patch frame that fits any aspect. */
    constructor(id: String, frameSource: ImageSource, capInsets: Rect, defaultRelativeScale: Float) : super(id) {
        this.frameSource = frameSource
        this.aspectConfig = null
        this.capInsets = capInsets
        this.fixedRelativeScale = defaultRelativeScale
    }

    private constructor(id: String) : super(id) {
        frameSource = null
        aspectConfig = null
        capInsets = null
        fixedRelativeScale = -1f
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        frameSource = parcel.readParcelable(ImageSource::class.java.classLoader)
        aspectConfig = parcel.readParcelable(CropAspectAsset::class.java.classLoader)
        capInsets = parcel.readParcelable(Rect::class.java.classLoader)
        fixedRelativeScale = parcel.readFloat()
    }

    val isNonFrame: Boolean
        get() = frameSource == null

    val isAspectFittingFrame: Boolean
        get() = capInsets != null

    val isFreeCrop: Boolean
        get() = aspectConfig?.isFreeCrop == true

    fun hasEqualAspect(aspect: CropAspectAsset?): Boolean = aspectConfig?.hasEqualAspect(aspect) == true

    /** Frames of a fixed aspect are stretched over the whole crop, so their width can't be set. */
    fun hasFixedRelativeScale(): Boolean = !isNonFrame && !isAspectFittingFrame

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(frameSource, flags)
        dest.writeParcelable(aspectConfig, flags)
        dest.writeParcelable(capInsets, flags)
        dest.writeFloat(fixedRelativeScale)
    }

    override fun equals(other: Any?): Boolean = other is FrameAsset && other.id == id && other.frameSource == frameSource

    override fun hashCode(): Int = id.hashCode()

    override fun getConfigType(): Class<out AbstractAsset> = FrameAsset::class.java

    companion object {
        const val NONE_FRAME_ID = "imgly_frame_none"

        @JvmField
        val NONE_FRAME = FrameAsset(NONE_FRAME_ID)

        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameAsset> {
            override fun createFromParcel(source: Parcel) = FrameAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<FrameAsset>(size)
        }
    }
}
