package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A filter of the filter list; its id is the id of its filter asset.
 */
open class FilterItem : AbstractIdItem {
    @JvmOverloads
    constructor(id: String, @StringRes name: Int, thumbnailSource: ImageSource? = null) : super(id, name, thumbnailSource)

    @JvmOverloads
    constructor(id: String, name: String?, thumbnailSource: ImageSource? = null) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_filter

    companion object {
        @JvmField
        val CREATOR = creator { FilterItem(it) }
    }
}
