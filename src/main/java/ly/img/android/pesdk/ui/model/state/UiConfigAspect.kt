package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Configures the crop aspects of the transform tool.
 */
class UiConfigAspect(parcel: Parcel? = null) : ImglySettings(parcel) {

    /** When the editor opens the transform tool on start. */
    enum class ForceCrop {
        /** Never forces the transform tool. */
        SHOW_TOOL_NEVER,

        /** Opens the transform tool when the crop doesn't match one of the configured aspects. */
        SHOW_TOOL_WHEN_CROP_UNMATCHED,

        /** Always opens the transform tool. */
        SHOW_TOOL_ALWAYS
    }

    var forceCropMode: ForceCrop by value(ForceCrop.SHOW_TOOL_NEVER)

    override fun hasChanges(): Boolean = false

    override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigAspect> {
            override fun createFromParcel(source: Parcel) = UiConfigAspect(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigAspect>(size)
        }
    }
}
