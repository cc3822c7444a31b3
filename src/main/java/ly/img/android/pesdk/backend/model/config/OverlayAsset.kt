/*
 * Describes an overlay image asset as an image source plus a default blend mode and intensity. It
 * is passed between components as a Parcel, and the fields are written and read in the same fixed
 * order. Equality depends on the source image alone.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.BlendMode

@Suppress("unused", "MemberVisibilityCanBePrivate")
open class OverlayAsset : AbstractAsset {
    val overlaySource: ImageSource

    var intensity: Float = 0.5f
        private set
    var blendMode: BlendMode = BlendMode.NORMAL
        private set

    /**
     * The fields must be read in the order writeToParcel writes them: source, then intensity, then
     * blend mode ordinal.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        overlaySource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
        intensity = parcel.readFloat()
        // The ordinal is used as an index into values(), so reordering the BlendMode constants
        // would change what old parcels decode to.
        blendMode = BlendMode.values()[parcel.readInt()]
    }

    /**
     * A null id fails at id!! with a NullPointerException.
     */
    constructor(id: String?, overlaySource: ImageSource, defaultBlendMode: BlendMode, defaultIntensity: Float) : super(id!!) {
        this.overlaySource = overlaySource
        this.blendMode = defaultBlendMode
        this.intensity = defaultIntensity
    }

    constructor(id: String?, overlayResId: Int, defaultBlendMode: BlendMode, defaultIntensity: Float) : super(id!!) {
        this.overlaySource = ImageSource.create(overlayResId)
        this.blendMode = defaultBlendMode
        this.intensity = defaultIntensity
    }

    /**
     * Two overlays with the same source but different ids, blend modes or intensities compare as
     * equal, and hashCode agrees with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        return overlaySource == (other as OverlayAsset).overlaySource
    }

    override fun hashCode(): Int {
        return overlaySource.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(overlaySource, flags)
        dest.writeFloat(intensity)
        dest.writeInt(blendMode.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getConfigType(): Class<out AbstractAsset> {
        return OverlayAsset::class.java
    }

    companion object {

        const val NONE_BACKDROP_ID = "imgly_overlay_none"

        /**
         * Placeholder overlay built from the broken-file drawable, with NORMAL blending and full
         * intensity 1.0.
         */
        @JvmField
        val NONE_BACKDROP = OverlayAsset(NONE_BACKDROP_ID, R.drawable.imgly_broken_or_missing_file, BlendMode.NORMAL, 1.0f)

        /**
         * Parcelable requires this creator, which delegates to the protected parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<OverlayAsset> = object : Parcelable.Creator<OverlayAsset> {
            override fun newArray(size: Int): Array<OverlayAsset?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): OverlayAsset {
                return OverlayAsset(source)
            }
        }
    }

}
