package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.BrushColorOption
import ly.img.android.pesdk.ui.panels.item.BrushOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A null parcel builds the defaults declared below. A non-null parcel is handed to ImglySettings
 * to restore the saved values.
 */
class UiConfigBrush(parcel: Parcel? = null) : ImglySettings(parcel) {

    private var colorList by value(
        DataSourceArrayList<ColorItem>().apply {
            // The pipette entry comes first and has no fixed color, so getDefaultBrushColor skips
            // it. By default the fallback is therefore the white entry that follows.
            add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
            // The `toInt()` calls turn the unsigned ARGB literals into signed ints. For example,
            // 0xffffffff becomes -1 and 0xff000000 becomes -16777216.
            add(ColorItem(R.string.pesdk_common_title_whiteColor, ColorAsset(0xffffffff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_grayColor, ColorAsset(0xff7d7d7d.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(0xff000000.toInt())))

            add(ColorItem(R.string.pesdk_common_title_lightBlueColor, ColorAsset(0xff66CCFF.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blueColor, ColorAsset(0xff6686FF.toInt())))
            add(ColorItem(R.string.pesdk_common_title_purpleColor, ColorAsset(0xff8666FF.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orchidColor, ColorAsset(0xffBD67E3.toInt())))

            add(ColorItem(R.string.pesdk_common_title_pinkColor, ColorAsset(0xffFF65CB.toInt())))
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(0xffE75050.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orangeColor, ColorAsset(0xffF28855.toInt())))
            add(ColorItem(R.string.pesdk_common_title_goldColor, ColorAsset(0xffFECC66.toInt())))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(0xffFFF763.toInt())))
            add(ColorItem(R.string.pesdk_common_title_oliveColor, ColorAsset(0xffCBFF65.toInt())))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(0xff9CEF96.toInt())))
            add(ColorItem(R.string.pesdk_common_title_aquamarinColor, ColorAsset(0xff54FFEA.toInt())))
        }
    )
    /**
     * Null means no default has been chosen yet. getDefaultBrushColor fills it in lazily from
     * colorList.
     */
    private var defaultBrushColor by value<Int?>(null)

    /**
     * Define the maximum hardness for the setting of the brush.
     *
     * Usage
     * To change the default maximum hardness call this function and pass your new value
     *
     * ```UiConfigBrush.maximumHardness = 0.8f```
     */
    var maximumHardness by value(1.0f)

    /**
     * Define the minimum hardness for the setting of the brush.
     *
     * Usage
     * To change the default minimum hardness call this function and pass your new value
     *
     * ```UiConfigBrush.minimumHardness = 0.01f```
     */
    var minimumHardness by value(0.01f)

    /**
     * Define the maximum size for the setting of the brush.
     *
     * Usage
     * To change the default maximum size call this function and pass your new value
     *
     * ```UiConfigBrush.maximumSize = 1f```
     */
    var maximumSize by value(0.125f)

    /**
     * Define the minimum size for the setting of the brush.
     *
     * Usage
     * To change the default minimum size call this function and pass your new value
     *
     * ```UiConfigBrush.minimumSize = 0.15```
     */

    var minimumSize by value(0.0f)

    /**
     * These are read-only properties, so the list reference cannot be swapped, but the list
     * contents can still be changed.
     */
    val quickOptionList by value(
        DataSourceArrayList<OptionItem>().apply {
            // The first argument of each item is its option id. These ids are shared with
            // optionList below, and no two entries in the two lists use the same id.
            add(QuickOptionItem(7, ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_delete, ImageSource.create(R.drawable.imgly_icon_delete)))
            // The fixed space, followed by two fill spaces of weight 1, keeps delete on the left.
            // The to-front toggle sits between the fills, and undo/redo are pushed to the right.
            add(SpaceItem(48))
            add(SpaceFillItem(1))
            add(ToggleOption(6, ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_bringToFront, ImageSource.create(R.drawable.imgly_icon_to_front)))
            add(SpaceFillItem(1))
            // The false argument is passed to both history buttons when the list is created.
            add(HistoryOption(3, R.drawable.imgly_icon_undo, false))
            add(HistoryOption(2, R.drawable.imgly_icon_redo, false))
        }
    )
    val optionList by value(
        DataSourceArrayList<BrushOption>().apply {
            // The color option is first, with id 4. Its second argument is 0.
            add(BrushColorOption(4, 0))
            add(BrushOption(1, ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_size, ImageSource.create(R.drawable.imgly_icon_option_align_resize)))
            add(BrushOption(5, ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_hardness, ImageSource.create(ly.img.android.pesdk.ui.brush.R.drawable.imgly_icon_option_hardness)))
        }
    )

    /**
     * Define a list of brush color items.
     * To use your own list of brush colors, call this function and pass a list with your color items.That can be ColorPipetteItem() or ColorItem() objects
     *
     * ```Use ColorPipetteItem() to allow that the brush color can be picked from rgb image
     * UiConfigBrush.setBrushColorList(ColorPipetteItem(), ColorItem("Color", ColorAsset(0xff9f560b.toInt())))```
     */
    fun setBrushColorList(brushColorList: List<ColorItem>): UiConfigBrush {
        // This replaces the contents of the existing DataSourceArrayList instead of assigning a
        // new list. Anyone already holding brushColorList keeps seeing the current entries.
        colorList.set(brushColorList)
        return this
    }

    /**
     * Define a list of brush color items.
     * To use your own list of brush colors, call this function and pass a list with your color items.That can be ColorPipetteItem() or ColorItem() objects
     *
     * ```Use ColorPipetteItem() to allow that the brush color can be picked from rgb image
     * UiConfigBrush.setBrushColorList(ColorPipetteItem(), ColorItem("Color", ColorAsset(0xff9f560b.toInt())))```
     */
    fun setBrushColorList(vararg brushColorList: ColorItem): UiConfigBrush {
        // The spread copies the vararg array into a list, so changing the caller's array
        // afterwards does not affect colorList.
        colorList.set(listOf(*brushColorList))
        return this
    }

    /**
     * Use this method to define the default brush color.
     *
     * Usage
     * To use a default brush color call this method and pass the color as int.
     * ```UiConfigBrush.setDefaultBrushColor(0xff9f560b.toInt())```
     */
    fun setDefaultBrushColor(defaultColor: Int): UiConfigBrush {
        defaultBrushColor = defaultColor
        return this
    }

    /**
     * @return The default brush color. If none is set, the first color of the brush color list that is not a pipette is used.
     */
    fun getDefaultBrushColor(): Int {
        // The first fallback color found is stored in defaultBrushColor, so a later
        // setBrushColorList no longer changes the default. Only setDefaultBrushColor can change it
        // after that.
        if (defaultBrushColor == null) {
            // An empty list throws here, while a list made only of pipette items falls through to
            // the -1 return below.
            if (colorList.size <= 0) {
                throw RuntimeException("The UiConfigBrush.colorList is empty, please provide at minimum one item or set UiConfigBrush.setDefaultBrushColor(String id)")
            }
            // Returns -1 when every entry is a ColorPipetteItem; -1 is also the int value of
            // 0xffffffff, so the caller cannot tell it from opaque white. Nothing is cached in
            // that case, so the list is searched again on the next call.
            val colorReference = colorList.firstOrNull { it !is ColorPipetteItem }?.data ?: return -1

            val color = colorReference.color
            defaultBrushColor = color
            return color
        }
        return defaultBrushColor!!
    }

    /**
     * Access the list of brush colors.
     */
    val brushColorList: ArrayList<ColorItem>
        get() = colorList

    /**
     * This always returns false, so changing these UI settings never counts as a change.
     */
    override fun hasChanges(): Boolean = false

    override fun clone() = super.clone()

    companion object {
        /**
         * A static CREATOR field that generates instances of your [UiConfigBrush] class from a [Parcel].
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigBrush> {

            /**
             * create new instance of your [UiConfigBrush] class
             *
             * @param source parcel source to restore the [UiConfigBrush] instance from
             * @return a new instance containing the extra info
             */
            override fun createFromParcel(source: Parcel) = UiConfigBrush(source)

            /**
             * create a new array of your [UiConfigBrush]
             *
             * @param size  of the wanted array
             * @return a new array
             */
            override fun newArray(size: Int): Array<UiConfigBrush?> = arrayOfNulls(size)
        }
    }

}
