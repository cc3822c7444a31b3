/*
 * Holds the overlay tool's configuration as a parcelable settings object whose one value is the
 * list of overlay items, empty by default. CREATOR rebuilds it from a parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.OverlayItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Configures the overlay tool: the overlays it lists, each named by the id of its overlay asset.
 */
class UiConfigOverlay(parcel: Parcel? = null) : ImglySettings(parcel) {

    var overlayList: DataSourceIdItemList<OverlayItem> by value(DataSourceIdItemList<OverlayItem>())

    override fun hasChanges(): Boolean = false

    override fun clone(): Any = super.clone()

    companion object {
        // @JvmField exposes CREATOR as the static field that Android's Parcelable lookup needs.
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigOverlay> {
            override fun createFromParcel(source: Parcel) = UiConfigOverlay(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigOverlay>(size)
        }
    }
}
