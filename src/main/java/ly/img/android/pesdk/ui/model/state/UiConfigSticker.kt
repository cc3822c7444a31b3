/*
 * Holds the sticker tool's UI settings: the sticker categories, the option bar, the quick option
 * bar and the colour palette. Each one is a delegated value built by value() with
 * RevertStrategy.PRIMITIVE, and the class can be written to and read from a Parcel. Lists are
 * replaced through the setters, which call set on the existing list object rather than reassigning
 * the property. addToPersonalStickerList rebuilds the personal category around a new sticker and
 * puts it back in the category list. onCreate then prunes the product-specific option.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigSticker(parcel: Parcel? = null) : ImglySettings(parcel) {

    // LISTS AND OPTIONS

    private var stickerListsValue by value(DataSourceIdItemList<AbstractIdItem>(), RevertStrategy.PRIMITIVE, true)
    val stickerLists: DataSourceIdItemList<AbstractIdItem> get() = stickerListsValue

    /**
     * Entries are identified by their numeric ids. Id 15, the background-removal option, is
     * dropped again in onCreate unless the product is VESDK, so its position here only matters for
     * that product.
     */
    var optionList by value(
            DataSourceArrayList<OptionItem>().apply {
                add(StickerOption(16))
                add(StickerOption(14))
                add(StickerOption(13))
                add(ActivatableOption(15, R.string.pesdk_sticker_button_remove_bg,
                        ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_bgremoval))

                add(StickerColorOption(2, 0))
                add(StickerColorOption(1, 0))

                add(StickerOption(12))
                add(StickerOption(10))

                add(StickerOption(11))
            },
            RevertStrategy.PRIMITIVE,
            true
    )

    /**
     * The two SpaceFillItem entries sit between the groups of buttons, and both share id 1, so
     * code looking these up by id cannot tell them apart.
     */
    var quickOptionList by value(
            DataSourceArrayList<OptionItem>().apply {
                add(QuickOptionItem(0, R.string.pesdk_sticker_button_add,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_add)))
                add(QuickOptionItem(7, R.string.pesdk_sticker_button_delete,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_delete)))
                add(SpaceFillItem(1))
                add(QuickOptionItem(3, R.string.pesdk_sticker_button_flipH,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_horizontal_flip)))
                add(ToggleOption(6, R.string.pesdk_sticker_button_bringToFront,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_to_front)))
                add(SpaceFillItem(1))

                add(HistoryOption(9, ly.img.android.pesdk.ui.R.drawable.imgly_icon_undo, false))
                add(HistoryOption(8, ly.img.android.pesdk.ui.R.drawable.imgly_icon_redo, false))
            },
            RevertStrategy.PRIMITIVE,
            true
    )

    /**
     * The first entry is the pipette item and the rest are fixed ColorAsset values, each labelled
     * by its title string.
     */
    var stickerColorList by value(
            DataSourceArrayList<ColorItem>().apply {
                add(ColorPipetteItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_pipettableColor))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_transparentColor,
                        ColorAsset(0)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_whiteColor,
                        ColorAsset(-1)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_grayColor,
                        ColorAsset(-8553091)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_blackColor,
                        ColorAsset(-16777216)))

                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_lightBlueColor,
                        ColorAsset(-10040065)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_blueColor,
                        ColorAsset(-10057985)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_purpleColor,
                        ColorAsset(-7969025)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_orchidColor,
                        ColorAsset(-4364317)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_pinkColor,
                        ColorAsset(-39477)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_redColor,
                        ColorAsset(-1617840)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_orangeColor,
                        ColorAsset(-882603)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_goldColor,
                        ColorAsset(-78746)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_yellowColor,
                        ColorAsset(-2205)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_oliveColor,
                        ColorAsset(-3408027)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_greenColor,
                        ColorAsset(-6492266)))
                add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_aquamarinColor,
                        ColorAsset(-11206678)))
            },
            RevertStrategy.PRIMITIVE,
            true
    )
        /**
         * The setter is private, so callers change the palette only through setStickerColorList,
         * which replaces the contents of the same list object.
         */
        private set

    /**
     * Replaces the whole category list at once; an empty list leaves no categories.
     */
    fun setStickerLists(stickerLists: List<AbstractIdItem>) {
        this.stickerLists.set(stickerLists)
    }

    /**
     * The vararg form wraps the arguments into a list and delegates to the same set call.
     */
    fun setStickerLists(vararg stickerLists: AbstractIdItem) {
        this.stickerLists.set(listOf(*stickerLists))
    }

    /**
     * Returns whatever findById yields for the id, without checking the type of the item.
     */
    fun getStickerList(id: String?) = stickerLists.findById(id)

    fun setStickerColorList(vararg stickerColorList: ColorItem) {
        this.stickerColorList.set(listOf(*stickerColorList))
    }

    fun setStickerColorList(stickerColorList: List<ColorItem>) {
        this.stickerColorList.set(stickerColorList)
    }

    /**
     * Copies the existing personal category's stickers, or starts an empty list if there is none,
     * and appends the new sticker. Because the list is copied, the old category object is left
     * unchanged. Each call also makes the newest sticker's thumbnail the category thumbnail.
     */
    fun addToPersonalStickerList(imageStickerItem: ImageStickerItem) {
        val item = getStickerList(PERSONAL_STICKER_CATEGORY_ID) as? StickerCategoryItem
        val subItemList: ArrayList<AbstractIdItem> = if (item == null) {
            ArrayList(1)
        } else {
            ArrayList(item.stickerList)
        }

        subItemList.add(imageStickerItem)

        // With an existing category this finds its slot. Without one, the predicate matches the
        // first entry that is not a PersonalStickerAddItem. For example, [AddItem, A, B] gives
        // index 1, so the new category lands right after the add button: [AddItem, Personal, A,
        // B].
        val index = stickerLists.indexOfFirst {
            it !is PersonalStickerAddItem && (it.id == PERSONAL_STICKER_CATEGORY_ID || item == null)
        }
        val newItem = StickerCategoryItem(
                PERSONAL_STICKER_CATEGORY_ID,
                R.string.pesdk_sticker_category_name_custom,
                imageStickerItem.thumbnailSource,
                subItemList
        )

        // An empty list, or one holding only PersonalStickerAddItem entries, gives -1 and the
        // category is appended. A new category is inserted before the found entry. An existing
        // category is replaced in place.
        when {
            index <= -1 -> stickerLists.add(newItem)
            item == null -> stickerLists.add(index, newItem)
            else -> stickerLists.set(index, newItem)
        }
    }

    /**
     * super.onCreate runs first so that product is available before the VESDK check prunes option
     * 15.
     */
    override fun onCreate() {
        super.onCreate()

        if (product != IMGLYProduct.VESDK) {
            optionList.removeAll { it.id == 15 }
        }
    }

    /**
     * Widens clone to public and returns the copy made by ImglySettings.
     */
    public override fun clone(): Any = super.clone()

    /**
     * Always reports no changes, whatever the lists contain.
     */
    override fun hasChanges() = false

    companion object {

        /**
         * The same id is used both to look up the personal category and to name the rebuilt one,
         * which keeps later calls finding and replacing it.
         */
        const val PERSONAL_STICKER_CATEGORY_ID = "imgly_sticker_category_personal"

        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigSticker> {
            override fun createFromParcel(source: Parcel) = UiConfigSticker(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigSticker>(size)
        }
    }

    enum class Event
}
