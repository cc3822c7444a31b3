/*
 * Holds the video library's configuration as a parcelable settings object whose one value is a
 * list of id items, empty by default. CREATOR rebuilds it from a parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Configures the video library: its clip categories (and the item that adds a personal clip).
 */
class UiConfigVideoLibrary(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Typed to AbstractIdItem so one list can hold items of different kinds.
     */
    var videoClipLists: DataSourceIdItemList<AbstractIdItem> by value(DataSourceIdItemList<AbstractIdItem>())

    override fun hasChanges(): Boolean = false

    override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigVideoLibrary> {
            override fun createFromParcel(source: Parcel) = UiConfigVideoLibrary(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigVideoLibrary>(size)
        }
    }
}
