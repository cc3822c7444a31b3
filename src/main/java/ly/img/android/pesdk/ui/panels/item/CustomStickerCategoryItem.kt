/*
 * Describes a selectable sticker category that carries the CustomStickersFragment subclass to use
 * for it and always shows the sticker category layout. The class is written to a parcel as a
 * Serializable after the base fields, and the parcel constructor reads it back in that same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

open class CustomStickerCategoryItem : AbstractIdItem {
    /**
     * Stored as a class, not an instance, and set once by every constructor.
     */
    private val fragmentClass: Class<out CustomStickersFragment>

    override val isSelectable: Boolean
        get() = true

    override fun getLayout(): Int
        = R.layout.imgly_list_item_sticker_category

    constructor(
        id: String,
        fragmentClass: Class<out CustomStickersFragment>,
        @StringRes name: Int,
        previewSource: ImageSource?
    ) : super(id, name, previewSource) {
        this.fragmentClass = fragmentClass
    }

    constructor(
        id: String,
        fragmentClass: Class<out CustomStickersFragment>,
        name: String,
        previewSource: ImageSource?
    ) : super(id, name, previewSource) {
        this.fragmentClass = fragmentClass
    }

    fun getFragmentClass(): Class<out CustomStickersFragment> {
        return fragmentClass
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The read value is cast to a CustomStickersFragment class without a check, so a parcel
        // holding a value of another type throws here.
        fragmentClass = parcel.readSerializable() as Class<out CustomStickersFragment>
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Has to follow the base fields, because the parcel constructor reads super first and the
        // class after it.
        dest.writeSerializable(fragmentClass)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomStickerCategoryItem> = object : Parcelable.Creator<CustomStickerCategoryItem> {
            override fun createFromParcel(source: Parcel): CustomStickerCategoryItem {
                return CustomStickerCategoryItem(source)
            }

            override fun newArray(size: Int): Array<CustomStickerCategoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
