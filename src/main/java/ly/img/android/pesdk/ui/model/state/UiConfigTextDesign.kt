/*
 * Holds the text design editor's settings: the quick option buttons, the available layouts, the
 * text colors, and optional defaults for text color and layout id, all stored as ImglySettings
 * values declared through ValueImp delegates. The two default getters return a value set through
 * the matching setter; otherwise they derive one from the current color or layout list and store
 * it, so later reads return the same result even if the list changes. The setters return this so
 * calls can be chained. The list setters call set on the existing list objects and do not reassign
 * the properties. Instances can be rebuilt from a Parcel through the nullable-parcel constructor
 * and the CREATOR in the companion object.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksCondensed
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksLight
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrate
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrateSimple
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidth
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidthFat
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedBadge
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubble
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubbleComic
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMultiline
import ly.img.android.pesdk.backend.text_design.layout.TextDesignParticles
import ly.img.android.pesdk.backend.text_design.layout.TextDesignRotated
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine
import ly.img.android.pesdk.backend.text_design.layout.TextDesignWatercolor
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextDesignColorItem
import ly.img.android.pesdk.ui.panels.item.TextDesignInvertOption
import ly.img.android.pesdk.ui.panels.item.TextDesignItem
import ly.img.android.pesdk.ui.panels.item.TextDesignQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text_design.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Configuration to the text design editor.
 * Like how the assets are sorted and which text colors are available.
 */
open class UiConfigTextDesign @JvmOverloads constructor(
    parcel: Parcel? = null
) : ImglySettings(parcel) {

    /**
     * @suppress
     */
    public override fun clone(): Any = super.clone()

    /**
     * The quick options of the text design editor.
     * Has for each item a button in the options list.
     *
     * @see TextDesignQuickOption
     * @see OptionItem
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            // The default quick options are shown in the order they are added here.
            // quickOptionList is a var, so assigning a new list replaces the whole value through
            // the delegate, while textDesignList further down is a val and can only be changed
            // through its own set method.
            add(TextDesignQuickOption(5))
            add(TextDesignQuickOption(2))
            add(SpaceFillItem(1))
            add(TextDesignInvertOption(0))
            add(ToggleOption(1, R.string.pesdk_textDesign_button_bringToFront,
                ly.img.android.pesdk.ui.R.drawable.imgly_icon_to_front))
            add(SpaceFillItem(1))
            add(HistoryOption(3,
                ly.img.android.pesdk.ui.R.drawable.imgly_icon_undo, false))
            add(HistoryOption(4,
                ly.img.android.pesdk.ui.R.drawable.imgly_icon_redo, false))
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * The available text design layouts.
     *
     * @see TextDesignItem
     */
    val textDesignList: DataSourceIdItemList<TextDesignItem> by ValueImp(
        DataSourceIdItemList<TextDesignItem>().apply {
            // getDefaultLayout falls back to index 0 of this list when no layout id has been set,
            // so with these defaults the TextDesignBlocks layout becomes the default. Moving a
            // different entry to the top changes that fallback.
            add(TextDesignItem(TextDesignBlocks.ID,
                R.string.pesdk_textDesign_asset_blocks,
                ImageSource.create(R.drawable.imgly_icon_text_design_blocks)))
            add(TextDesignItem(TextDesignRotated.ID,
                R.string.pesdk_textDesign_asset_rotated,
                ImageSource.create(R.drawable.imgly_icon_text_design_rotated)))
            add(TextDesignItem(TextDesignBlocksLight.ID,
                R.string.pesdk_textDesign_asset_blocksLight,
                ImageSource.create(R.drawable.imgly_icon_text_design_blocks_light)))
            add(TextDesignItem(TextDesignEqualWidth.ID,
                R.string.pesdk_textDesign_asset_equalWidth,
                ImageSource.create(R.drawable.imgly_icon_text_design_equal_width)))
            add(TextDesignItem(TextDesignMasked.ID,
                R.string.pesdk_textDesign_asset_masked,
                ImageSource.create(R.drawable.imgly_icon_text_design_masked)))
            add(TextDesignItem(TextDesignCelebrate.ID,
                R.string.pesdk_textDesign_asset_celebrate,
                ImageSource.create(R.drawable.imgly_icon_text_design_celebrate)))
            add(TextDesignItem(TextDesignSunshine.ID,
                R.string.pesdk_textDesign_asset_sunshine,
                ImageSource.create(R.drawable.imgly_icon_text_design_sunshine)))
            add(TextDesignItem(TextDesignMaskedBadge.ID,
                R.string.pesdk_textDesign_asset_maskedBadge,
                ImageSource.create(R.drawable.imgly_icon_text_design_masked_badge)))
            add(TextDesignItem(TextDesignBlocksCondensed.ID,
                R.string.pesdk_textDesign_asset_blocksCondensed,
                ImageSource.create(R.drawable.imgly_icon_text_design_blocks_condensed)))
            add(TextDesignItem(TextDesignCelebrateSimple.ID,
                R.string.pesdk_textDesign_asset_celebrateSimple,
                ImageSource.create(R.drawable.imgly_icon_text_design_celebrate_simple)))
            add(TextDesignItem(TextDesignEqualWidthFat.ID,
                R.string.pesdk_textDesign_asset_equalWidthFat,
                ImageSource.create(R.drawable.imgly_icon_text_design_equal_width_fat)))
            add(TextDesignItem(TextDesignWatercolor.ID,
                R.string.pesdk_textDesign_asset_watercolor,
                ImageSource.create(R.drawable.imgly_icon_text_design_watercolor)))
            add(TextDesignItem(TextDesignParticles.ID,
                R.string.pesdk_textDesign_asset_particles,
                ImageSource.create(R.drawable.imgly_icon_text_design_particles)))
            add(TextDesignItem(TextDesignMaskedSpeechBubble.ID,
                R.string.pesdk_textDesign_asset_maskedSpeechBubble,
                ImageSource.create(R.drawable.imgly_icon_text_design_masked_speech_bubble)))
            add(TextDesignItem(TextDesignMaskedSpeechBubbleComic.ID,
                R.string.pesdk_textDesign_asset_maskedSpeechBubbleComic,
                ImageSource.create(R.drawable.imgly_icon_text_design_masked_speech_bubble_comic)))
            // The last default layout. Each entry pairs a layout ID constant with a title string
            // resource and an icon loaded through ImageSource.create from a drawable resource.
            add(TextDesignItem(TextDesignMultiline.ID,
                R.string.pesdk_textDesign_asset_multiline,
                ImageSource.create(R.drawable.imgly_icon_text_design_multiline)))
        },
        DataSourceIdItemList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * This list is private and is reached through getTextColorList and the two setTextColorList
     * overloads. getDefaultTextColor scans it from the front, so the first entry here is the
     * default-color candidate unless it is a ColorPipetteItem.
     */
    private val colorListValue: DataSourceArrayList<ColorItem> by ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            // Each color entry pairs a title string resource with a ColorAsset built from a packed
            // int color value.
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_whiteColor,
                ColorAsset(-1)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_grayColor,
                ColorAsset(-8553091)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_blackColor,
                ColorAsset(-16777216)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_lightBlueColor,
                ColorAsset(-10040065)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_blueColor,
                ColorAsset(-10057985)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_purpleColor,
                ColorAsset(-7969025)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_orchidColor,
                ColorAsset(-4364317)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_pinkColor,
                ColorAsset(-39477)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_redColor,
                ColorAsset(-1617840)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_orangeColor,
                ColorAsset(-882603)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_goldColor,
                ColorAsset(-78746)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_yellowColor,
                ColorAsset(-2205)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_oliveColor,
                ColorAsset(-3408027)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_greenColor,
                ColorAsset(-6492266)))
            add(TextDesignColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_aquamarinColor,
                ColorAsset(-11206678)))
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * Null means no default color has been set or derived yet. Int::class.javaObjectType gives the
     * boxed Integer class, because the primitive int class could not hold that null.
     */
    private var defaultTextColorValue: Int? by ValueImp(
        null,
        Int::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * Null means no default layout has been chosen yet. Unlike the color default, this one can be
     * set back to null through setDefaultLayoutId, which makes the next getDefaultLayout call
     * derive it again.
     */
    private var defaultLayoutIdValue: String? by ValueImp(
        null,
        String::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * Set the default text color.
     * If not set the first color in the text color list excluding pipette colors, will be the default color.
     */
    fun setDefaultTextColor(defaultColor: Int): UiConfigTextDesign {
        // This replaces any color that getDefaultTextColor derived and stored earlier. Because the
        // parameter is a non-null Int, this setter cannot clear the default back to the
        // derive-from-list state.
        defaultTextColorValue = defaultColor
        return this
    }

    /**
     * returns the current default color.
     */
    fun getDefaultTextColor(): Int {
        // The value is copied into a local first because Kotlin does not smart-cast a delegated
        // property. The null check below can then narrow the local to Int.
        var defColor = defaultTextColorValue

        if (defColor == null) {
            // If no default color was set and the list is empty, there is nothing to derive from,
            // so the else branch throws instead of returning a value.
            if (colorListValue.size > 0) {
                // Stops at the first item that is no pipette item, otherwise ends on the last item.
                var item: ColorItem? = null
                // Example: for the list [pipette, white, black] the loop breaks on white. For the
                // list [pipette, pipette], no entry ends the loop, so item is left on the second
                // pipette and that item's color is used.
                for (colorItem in colorListValue) {
                    item = colorItem
                    if (colorItem !is ColorPipetteItem) {
                        break
                    }
                }
                // The !! cannot fail here: the size check guarantees at least one loop pass, so
                // item has been assigned.
                defColor = item!!.data.color
                // The derived color is stored, so it stays fixed even if the color list is edited
                // later. Only setDefaultTextColor replaces it.
                defaultTextColorValue = defColor
            } else {
                // This is reached only when no default color was ever set or derived and the color
                // list is empty.
                throw RuntimeException("The UiConfigTextDesign.textColorList is empty, please provide at minimum one " +
                    "item or set UiConfigTextDesign.setDefaultTextColor(int color)")
            }
        }

        return defColor
    }

    /**
     * Set the default text design layout.
     * If not set the first layout in [textDesignList], will be the default layout.
     */
    fun setDefaultLayoutId(layoutId: String?): UiConfigTextDesign {
        // Passing null clears the stored id. The next getDefaultLayout call then takes the id of
        // whatever entry is first in textDesignList at that time.
        defaultLayoutIdValue = layoutId
        return this
    }

    /**
     * returns the current default layout id.
     */
    fun getDefaultLayout(): String {
        // A local copy again allows the smart cast after the null check on the delegated property.
        var defLayout = defaultLayoutIdValue

        if (defLayout == null) {
            if (textDesignList.size > 0) {
                // The size check comes before the index access, so index 0 exists. The !! is still
                // needed because the list's element access yields a nullable item.
                defLayout = textDesignList[0]!!.id
                // The derived id is stored, so reordering textDesignList afterwards does not
                // change the default until setDefaultLayoutId is called.
                defaultLayoutIdValue = defLayout
            } else {
                throw RuntimeException("The UiConfigTextDesign.textDesignList is empty, please provide at minimum one " +
                    "item or set UiConfigTextDesign.setDefaultLayoutId((String id)")
            }
        }

        // defLayout is non-null on this path: it was either non-null at the start or assigned from
        // the first list item above.
        return defLayout
    }

    /**
     * The available text colors.
     * Has for each item a button.
     *
     * @see ColorItem
     */
    fun getTextColorList(): ArrayList<ColorItem> = colorListValue

    /**
     * The available text colors.
     * Has for each item a button.
     *
     * @see ColorItem
     */
    fun setTextColorList(textColorList: ArrayList<ColorItem>) = colorListValue.set(textColorList)

    /**
     * The available text colors.
     * Has for each item a button.
     *
     * @see ColorItem
     */
    fun setTextColorList(vararg textColorList: ColorItem) =
        colorListValue.set(listOf(*textColorList))

    /**
     * The available text design layouts.
     *
     * @see TextDesignItem
     */
    fun setTextDesignList(textDesignList: List<TextDesignItem>) =
        this.textDesignList.set(textDesignList)

    /**
     * The available text design layouts.
     *
     * @see TextDesignItem
     */
    fun setTextDesignList(vararg textDesignList: TextDesignItem) =
        this.textDesignList.set(listOf(*textDesignList))

    /**
     * @suppress
     */
    override fun hasNonDefaults(): Boolean = false

    companion object {
        /**
         * Parcel creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigTextDesign> =
            object : Parcelable.Creator<UiConfigTextDesign> {
                // newArray returns an array of nulls of the requested size, as Parcelable.Creator
                // expects. createFromParcel passes the source parcel to the constructor, which
                // hands it to ImglySettings.
                override fun newArray(size: Int): Array<UiConfigTextDesign?> = arrayOfNulls(size)
                override fun createFromParcel(source: Parcel): UiConfigTextDesign =
                    UiConfigTextDesign(source)
            }
    }
}
