package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StyleRes
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R

/**
 * The theme of the editor UI.
 */
class UiConfigTheme(parcel: Parcel? = null) : ImglySettings(parcel) {

    /** The style resource the editor activity and its views are themed with. */
    @get:StyleRes
    var theme: Int by value(R.style.Theme_Imgly)

    override fun hasChanges(): Boolean = false

    override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigTheme> {
            override fun createFromParcel(source: Parcel) = UiConfigTheme(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigTheme>(size)
        }
    }
}
