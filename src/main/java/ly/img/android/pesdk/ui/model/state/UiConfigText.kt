/*
 * Holds the Text Tool's settings as parcelable values backed by ImglySettings' ValueImp delegates:
 * the panel's option and quick-option lists, the font list, two color lists, and defaults for text
 * color, background color, font and alignment. The font list has a callback that rebuilds
 * fontPreviewList from scratch after any change, so the preview list follows the font list and
 * should not be edited directly. The default getters work out a value from the matching list on
 * first read and cache it, and they throw when the list is empty and no default was set. onCreate
 * trims optionList for products other than VESDK.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.TextStickerQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.ui.R as UiR

/**
 * Configures the Text Tool
 */
class UiConfigText(parcel: Parcel? = null) : ImglySettings(parcel) {
    /**
     * Use [optionList] and [quickOptionsList] to configure the visibility of the options
     * of the Text Tool panel.
     */
    var optionList: DataSourceArrayList<OptionItem> by ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(TextStickerOption(R.id.btn_text_font))
            add(TextStickerOption(R.id.btn_text_style))
            add(TextStickerColorOption(R.id.btn_text_color, 0))
            add(TextStickerColorOption(R.id.btn_text_background_color, 0))
            // The style and alignment entries are removed in onCreate when the product is not
            // VESDK, so in that case only the font and two color options remain.
            add(TextStickerAlignOption(R.id.btn_text_alignment, Paint.Align.CENTER))
        }
    )

    /**
     * Use [quickOptionsList] and [optionList] to configure the visibility of the options
     * of the Text Tool panel.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(TextStickerQuickOption(R.id.btn_text_apply))
            add(TextStickerQuickOption(R.id.btn_text_input))
            // Two SpaceFillItem entries sit between the groups: apply and input, the to-front
            // toggle, then undo and redo.
            add(SpaceFillItem(1))
            add(ToggleOption(R.id.btn_sticker_toFront, R.string.pesdk_text_button_bringToFront, UiR.drawable.imgly_icon_to_front))
            add(SpaceFillItem(1))
            add(HistoryOption(R.id.option_undo, UiR.drawable.imgly_icon_undo, false))
            add(HistoryOption(R.id.option_redo, UiR.drawable.imgly_icon_redo, false))
        }
    )

    /**
     * The setter is private, and every setFontList overload changes this list in place rather than
     * replacing it, so the callback registered below stays attached.
     */
    var fontList: DataSourceIdItemList<FontItem> by ValueImp(
        DataSourceIdItemList<FontItem>().also {
            // Keeps the font preview list in sync with the font list
            it.addCallback(object : DataSourceArrayList.Callback {
                override fun listInvalid(data: MutableList<*>) {
                    // Every event, whatever its index or range, clears fontPreviewList and
                    // converts the whole data list again. Each change therefore costs time in
                    // proportion to the full list size.
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
                override fun listItemChanged(data: MutableList<*>, index: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
                override fun listItemAdded(data: MutableList<*>, index: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
                override fun listItemsAdded(data: MutableList<*>, from: Int, to: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
                override fun listItemRemoved(data: MutableList<*>, index: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
                override fun listItemsRemoved(data: MutableList<*>, from: Int, to: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
                // Nothing needs doing before a removal, because the rebuild happens in the
                // after-removal callbacks.
                override fun beforeListItemRemoved(data: MutableList<*>, index: Int) = Unit
                override fun beforeListItemsRemoved(data: MutableList<*>, from: Int, to: Int) = Unit
            })
        }
    )
    private set
    /**
     * This list is derived, and its contents are overwritten on every fontList change, so any item
     * added here directly is lost on the next change.
     */
    var fontPreviewList: DataSourceIdItemList<FontPreviewItem> by ValueImp(DataSourceIdItemList<FontPreviewItem>())
    private set

    /**
     * The list's contents are replaced in one set call, and the same instance is returned so calls
     * can be chained.
     */
    fun setFontList(fontList: List<FontItem>) =
        this.apply { this.fontList.set(fontList) }

    fun setFontList(vararg fontList: FontItem) =
        this.apply { this.fontList.set(listOf(*fontList)) }

    /**
     * The lists are concatenated in the order given, and duplicates are kept. For example,
     * setFontList(listOf(a, b), listOf(c)) leaves [a, b, c].
     */
    @SafeVarargs
    fun setFontList(vararg fontLists: List<FontItem>) = apply {
        fontList.clear()
        fontLists.forEach { fontList.addAll(it) }
    }

    /**
     * This appends one FontPreviewItem per FontItem, copying id and name, and skips entries of any
     * other type. It does not clear the target, so every caller clears it first.
     */
    private fun convertToFontPreviewItemList(
        fontItems: List<*>,
        fontPreviewItems: DataSourceIdItemList<FontPreviewItem>
    ) = fontPreviewItems.apply {
        fontItems.forEach {
            if (it is FontItem) {
                add(FontPreviewItem(it.id, it.name))
            }
        }
    }

    /**
     * The first entry is a pipette, which getDefaultTextColor skips. With this default list, the
     * default text color is the entry after it.
     */
    var textColorList: DataSourceArrayList<ColorItem> by ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorPipetteItem(UiR.string.pesdk_common_title_pipettableColor))
            add(ColorItem(UiR.string.pesdk_common_title_whiteColor, ColorAsset(-0x1)))
            add(ColorItem(UiR.string.pesdk_common_title_grayColor, ColorAsset(-0x828283)))
            add(ColorItem(UiR.string.pesdk_common_title_blackColor, ColorAsset(-0x1000000)))
            add(ColorItem(UiR.string.pesdk_common_title_lightBlueColor, ColorAsset(-0x993301)))
            add(ColorItem(UiR.string.pesdk_common_title_blueColor, ColorAsset(-0x997901)))
            add(ColorItem(UiR.string.pesdk_common_title_purpleColor, ColorAsset(-0x799901)))
            add(ColorItem(UiR.string.pesdk_common_title_orchidColor, ColorAsset(-0x42981D)))
            add(ColorItem(UiR.string.pesdk_common_title_pinkColor, ColorAsset(-0x9A35)))
            add(ColorItem(UiR.string.pesdk_common_title_redColor, ColorAsset(-0x18AFB0)))
            add(ColorItem(UiR.string.pesdk_common_title_orangeColor, ColorAsset(-0xD77AB)))
            add(ColorItem(UiR.string.pesdk_common_title_goldColor, ColorAsset(-0x1339A)))
            add(ColorItem(UiR.string.pesdk_common_title_yellowColor, ColorAsset(-0x89D)))
            add(ColorItem(UiR.string.pesdk_common_title_oliveColor, ColorAsset(-0x34009B)))
            add(ColorItem(UiR.string.pesdk_common_title_greenColor, ColorAsset(-0x63106A)))
            add(ColorItem(UiR.string.pesdk_common_title_aquamarinColor, ColorAsset(-0xAB0016)))
        }
    )
    private set
    var textBackgroundColorList: DataSourceArrayList<ColorItem> by ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorPipetteItem(UiR.string.pesdk_common_title_pipettableColor))
            // With the pipette skipped, the default background color from this list resolves to
            // this transparent entry.
            add(ColorItem(UiR.string.pesdk_common_title_transparentColor, ColorAsset(0x0)))
            add(ColorItem(UiR.string.pesdk_common_title_whiteColor, ColorAsset(-0x1)))
            add(ColorItem(UiR.string.pesdk_common_title_grayColor, ColorAsset(-0x828283)))
            add(ColorItem(UiR.string.pesdk_common_title_blackColor, ColorAsset(-0x1000000)))
            add(ColorItem(UiR.string.pesdk_common_title_lightBlueColor, ColorAsset(-0x993301)))
            add(ColorItem(UiR.string.pesdk_common_title_blueColor, ColorAsset(-0x997901)))
            add(ColorItem(UiR.string.pesdk_common_title_purpleColor, ColorAsset(-0x799901)))
            add(ColorItem(UiR.string.pesdk_common_title_orchidColor, ColorAsset(-0x42981D)))
            add(ColorItem(UiR.string.pesdk_common_title_pinkColor, ColorAsset(-0x9A35)))
            add(ColorItem(UiR.string.pesdk_common_title_redColor, ColorAsset(-0x18AFB0)))
            add(ColorItem(UiR.string.pesdk_common_title_orangeColor, ColorAsset(-0xD77AB)))
            add(ColorItem(UiR.string.pesdk_common_title_goldColor, ColorAsset(-0x1339A)))
            add(ColorItem(UiR.string.pesdk_common_title_yellowColor, ColorAsset(-0x89D)))
            add(ColorItem(UiR.string.pesdk_common_title_oliveColor, ColorAsset(-0x34009B)))
            add(ColorItem(UiR.string.pesdk_common_title_greenColor, ColorAsset(-0x63106A)))
            add(ColorItem(UiR.string.pesdk_common_title_aquamarinColor, ColorAsset(-0xAB0016)))
        }
    )
    private set

    /**
     * A null value means no default has been set or derived yet. Both getters below fill these
     * fields on their first read.
     */
    private var defaultTextColorRaw: Int? by ValueImp<Int?>(null)
    private var defaultTextBackgroundColor: Int? by ValueImp<Int?>(null)
    fun setDefaultTextColor(defaultColor: Int) = apply { defaultTextColorRaw = defaultColor }
    /**
     * The result is an explicit value if one was set. Otherwise it is derived from textColorList
     * and stored, so later reads skip the scan, and later edits to the list do not change it. With
     * the default list, the pipette at index 0 is skipped and the loop stops at index 1.
     */
    fun getDefaultTextColor() = defaultTextColorRaw
        ?: run {
            if (textColorList.size <= 0) {
                throw RuntimeException(
                    "The UiConfigText.textColorList is empty, please provide at minimum one item" +
                            " or set UiConfigText.setDefaultTextColor(int color)"
                )
            }
            // First non-pipette item, or the last item if all are pipettes
            var item: ColorItem? = null
            // If every entry is a pipette, item ends up as the last one and its color is used. The
            // size check above guarantees that item is non-null at the !! below.
            for (colorItem in textColorList) {
                item = colorItem
                if (colorItem !is ColorPipetteItem) break
            }
            item!!.data.color
                .also { defaultTextColorRaw = it }
        }

    fun setDefaultTextBackgroundColor(defaultColor: Int) =
        apply { defaultTextBackgroundColor = defaultColor }

    /**
     * This works like getDefaultTextColor but over textBackgroundColorList, and it caches in
     * defaultTextBackgroundColor.
     */
    fun getDefaultTextBackgroundColor() = defaultTextBackgroundColor
        ?: run {
            if (textBackgroundColorList.size <= 0) {
                throw RuntimeException(
                    "The UiConfigText.textBackgroundColorList is empty, please provide at minimum one item" +
                            " or set UiConfigText.setDefaultTextBackgroundColor(int color)"
                )
            }
            // First non-pipette item, or the last item if all are pipettes
            var item: ColorItem? = null
            for (colorItem in textBackgroundColorList) {
                item = colorItem
                if (colorItem !is ColorPipetteItem) break
            }
            item!!.data.color
                .also { defaultTextBackgroundColor = it }
        }

    /**
     * @return The id of the default font.
     * If this value is undefined, the first font in the fontList is returned.
     */
    val defaultFontId: String
        get() = defaultFontIdValue
            ?: fontList.firstOrNull()?.id
                .also { defaultFontIdValue = it }
            ?: throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum one item" +
                    " or set UiConfigText.setDefaultFont(String id)")

    /**
     * Sets the default font
     *
     * @param defaultFont The id of the default font
     */
    fun setDefaultFontId(defaultFont: String): UiConfigText {
        // This overrides any cached value. defaultFontId returns it without checking that fontList
        // contains a font with this id.
        defaultFontIdValue = defaultFont
        return this
    }

    /**
     * This stays null until setDefaultFontId is called or defaultFontId is first read with a
     * non-empty fontList. On an empty list it stays null and the getter throws.
     */
    private var defaultFontIdValue: String? by ValueImp<String?>(null)

    /**
     * Unlike the color defaults, alignment is never derived from a list; it starts at CENTER until
     * set.
     */
    private var defaultTextAlignmentValue: Paint.Align by ValueImp(Paint.Align.CENTER)

    fun setDefaultTextAlignment(defaultAlignment: Paint.Align) = this.apply {
        this.defaultTextAlignmentValue = defaultAlignment
    }

    fun getDefaultTextAlignment(): Paint.Align = defaultTextAlignmentValue

    // region boilerplate needed to parcel the config
    override fun onCreate() {
        // The base class runs its setup first, and then optionList is trimmed.
        super.onCreate()
        // For any product other than VESDK, every option with either id is removed from
        // optionList, wherever it sits in the list.
        if (product != IMGLYProduct.VESDK) {
            // Removes options that are not offered outside of VESDK
            optionList.removeAll { it.id == R.id.btn_text_style || it.id == R.id.btn_text_alignment }
        }
    }

    /**
     * This always reports false, whatever has been changed on this object.
     */
    override fun hasNonDefaults(): Boolean = false

    /**
     * Copying is left to ImglySettings.clone.
     */
    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigText?> = object : Parcelable.Creator<UiConfigText?> {
            // The parcel goes to the constructor, which hands it to ImglySettings to restore the
            // stored values.
            override fun createFromParcel(source: Parcel) = UiConfigText(source)

            override fun newArray(size: Int) = arrayOfNulls<UiConfigText>(size)
        }
    }
    // endregion
}
