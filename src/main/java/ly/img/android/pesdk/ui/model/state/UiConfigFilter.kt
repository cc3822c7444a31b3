package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FilterItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Configures the filter tool: the filters it lists, each named by the id of its filter asset.
 */
class UiConfigFilter(parcel: Parcel? = null) : ImglySettings(parcel) {

    var filterList: DataSourceIdItemList<FilterItem> by value(DataSourceIdItemList<FilterItem>())

    override fun hasChanges(): Boolean = false

    override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigFilter> {
            override fun createFromParcel(source: Parcel) = UiConfigFilter(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigFilter>(size)
        }
    }
}
