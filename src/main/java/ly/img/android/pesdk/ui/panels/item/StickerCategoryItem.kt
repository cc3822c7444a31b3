/*
 * Builds a DataSourceArrayList from the given sticker list, and the stickerList getter hands out
 * that same object, so edits to it show up in the category. The list is parceled after the
 * AbstractIdItem fields as one Parcelable and read back with ImageStickerItem's class loader.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A sticker category: an entry of the category list that holds the stickers shown in the grid.
 */
open class StickerCategoryItem : AbstractIdItem {
    /**
     * The same object that stickerList returns; set once in each constructor.
     */
    private val stickers: DataSourceArrayList<AbstractIdItem>

    /** The category's stickers; changes to it change the category. */
    val stickerList: ArrayList<AbstractIdItem>
        get() = stickers

    constructor(id: String, @StringRes name: Int, previewSource: ImageSource?, stickerList: List<AbstractIdItem>) :
        super(id, name, previewSource) {
        stickers = DataSourceArrayList(stickerList)
    }

    constructor(id: String, name: String?, previewSource: ImageSource?, stickerList: List<AbstractIdItem>) :
        super(id, name, previewSource) {
        stickers = DataSourceArrayList(stickerList)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // Reading must mirror writeToParcel: the inherited fields first, then the one sticker
        // list; the cast takes the element type on trust.
        @Suppress("UNCHECKED_CAST")
        stickers = parcel.readParcelable<DataSourceArrayList<*>>(ImageStickerItem::class.java.classLoader)
            as DataSourceArrayList<AbstractIdItem>
    }

    override fun getLayout(): Int = R.layout.imgly_list_item_sticker_category

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(stickers, flags)
    }

    companion object {
        @JvmField
        val CREATOR = creator { StickerCategoryItem(it) }
    }
}
