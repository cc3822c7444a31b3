/*
 * Holds the editor's main menu settings: the tool list, the quick option bar, whether single tool
 * mode is allowed, and an optional tool to open first. Values are stored through ImglySettings
 * ValueImp delegates and restored from a Parcel through CREATOR. When onCreate runs, it first
 * swaps the video-only quick options for spaces outside the video product. If no tool list was
 * supplied, it then builds a default one from the enabled features and the panel classes that can
 * be loaded. After onCreate and after each setToolList call, setSingleToolId pushes the derived
 * single tool id into UiStateMenu, so every tool list change must go through those paths to keep
 * that state in step.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.throwIfClassNotPresent
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel
import ly.img.android.pesdk.ui.panels.BrushToolPanel
import ly.img.android.pesdk.ui.panels.FilterToolPanel
import ly.img.android.pesdk.ui.panels.FocusToolPanel
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel
import ly.img.android.pesdk.ui.panels.OverlayToolPanel
import ly.img.android.pesdk.ui.panels.StickerToolPanel
import ly.img.android.pesdk.ui.panels.TextDesignToolPanel
import ly.img.android.pesdk.ui.panels.TextToolPanel
import ly.img.android.pesdk.ui.panels.TransformToolPanel
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Configuration for the editor main menu (mainTools)
 */
class UiConfigMainMenu(parcel: Parcel? = null) : ImglySettings(parcel), Parcelable {
    /**
     * Parcelable plumbing plus the id constant shared by the default tool list and the single tool
     * whitelist.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigMainMenu> = object : Parcelable.Creator<UiConfigMainMenu> {
            // Passes the parcel to the constructor, which hands it to ImglySettings so the stored
            // values are read back from it.
            override fun createFromParcel(source: Parcel): UiConfigMainMenu {
                return UiConfigMainMenu(source)
            }

            override fun newArray(size: Int): Array<UiConfigMainMenu?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Used both when building the default transform ToolItem and in singleToolUseTools, so the
         * two ids always match.
         */
        val TRANSFORM_TOOL_ID = "imgly_tool_transform"
    }

    /**
     * Private backing store for the initial tool: it starts as null, is read through initialTool
     * and is written only by setInitialTool.
     */
    private var initialToolValue: String? by ValueImp<String?>(
        null, String::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * List of tools which will get shown in the main editor.
     *
     * NOTE: The single tool mode doesn't work for all tools. Only use this for the video
     * composition tool (imgly_tool_composition), the video trim tool (imgly_tool_trim), the
     * transform tool (imgly_tool_transform), the filters tool (imgly_tool_filter), the adjustment
     * tool (imgly_tool_adjustment), the focus tool (imgly_tool_focus), the overlay tool
     * (imgly_tool_overlay) and the brush tool (imgly_tool_brush).
     */
    var toolList: DataSourceIdItemList<ToolItem> by ValueImp<DataSourceIdItemList<ToolItem>>(
        DataSourceIdItemList<ToolItem>(), DataSourceIdItemList::class.java, RevertStrategy.NONE, true,
        arrayOf<String>(), null, null, null, null, null
    )
        /**
         * Outside code replaces the list through setToolList, which also refreshes the single tool
         * id in UiStateMenu; assigning the property directly would skip that step.
         */
        private set

    /**
     * Enable/disable the single tool usage
     * NOTE: The single tool mode doesn't work for all tools. Only use this for the video
     * composition tool (imgly_tool_composition), the video trim tool (imgly_tool_trim), the
     * transform tool (imgly_tool_transform), the filters tool (imgly_tool_filter), the adjustment
     * tool (imgly_tool_adjustment), the focus tool (imgly_tool_focus), the overlay tool
     * (imgly_tool_overlay) and the brush tool (imgly_tool_brush).
     */
    var singleToolUse: Boolean by ValueImp<Boolean>(
        true, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * The eight tool ids for which isInSingleToolMode can become true; a one-item list holding any
     * other id, such as the sticker tool, never enters single tool mode.
     */
    private val singleToolUseTools = setOf(
        "imgly_tool_composition",
        "imgly_tool_trim",
        TRANSFORM_TOOL_ID,
        "imgly_tool_filter",
        "imgly_tool_adjustment",
        "imgly_tool_focus",
        "imgly_tool_overlay",
        "imgly_tool_brush"
    )

    /**
     * List of quickOptions which will get shown in the main editor
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ValueImp<DataSourceArrayList<OptionItem>>(
        DataSourceArrayList<OptionItem>().also {
            // Builds the default bar from three groups: remove background (id 4) with mute (id 3),
            // then play/pause (id 2), then undo (id 0) and redo (id 1). Ids 3 and 2 are the ones
            // onCreate replaces with spaces outside the video product.
            SpaceItem.fillListSpacedByGroups(
                list = it,
                groups = listOf(
                    listOf(
                        ToggleOption(4, R.string.pesdk_common_remove_bg
                            , ImageSource.create(R.drawable.imgly_icon_bgremoval)),
                        ToggleOption(3, R.string.pesdk_editor_title_name,
                            ImageSource.create(R.drawable.imgly_icon_mute_unmute))
                    ),
                    listOf(
                        ToggleOption(
                            2, R.string.pesdk_editor_title_name
                            , ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                        )
                    ),
                    listOf(
                        HistoryOption(0, R.drawable.imgly_icon_undo, false),
                        HistoryOption(1, R.drawable.imgly_icon_redo, false)
                    )
                )
            )
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * Returns the result of the ImglySettings clone with no extra copying of this class's fields.
     */
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Removes the video-only quick options outside of the video editor and fills the
     * default toolList if none was set.
     */
    override fun onCreate() {
        // Runs the base setup first, so product and hasFeature can be used in the checks below.
        super.onCreate()
        // For any product other than VESDK, the mute and play/pause toggles have nothing to act
        // on.
        if (product != IMGLYProduct.VESDK) {
            // Mute and play/pause options are replaced by spaces
            for (i in 0 until quickOptionsList.size) {
                // Walks by index and assigns in place, so the list size and the positions of the
                // other items, such as the spaces between groups, stay unchanged.
                val optionItem = quickOptionsList[i]
                // Matching is by option id rather than by position, so a custom quick option list
                // with these ids is trimmed the same way.
                if (optionItem.id == 3 || optionItem.id == 2) {
                    // A SpaceItem is put in the slot instead of removing the item, which keeps the
                    // slot in the layout.
                    quickOptionsList[i] = SpaceItem()
                }
            }
        }

        // Defaults are built only when the list is still empty, so a list set before onCreate or
        // restored from a parcel is kept as it is.
        if (toolList.isEmpty()) {
            // Create default toolList
            if (product == IMGLYProduct.VESDK) {
                // The && short-circuits, so the panel class is only probed when the composition
                // feature is enabled; the value is true only if the tool was actually added.
                val hasComposition = hasFeature(Feature.COMPOSITION) && try {
                    // The catch below shows that a panel class which cannot be loaded surfaces as
                    // NoClassDefFoundError; the composition tool is then skipped and
                    // hasComposition becomes false.
                    throwIfClassNotPresent(VideoCompositionToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_composition",
                            ly.img.android.pesdk.ui.video_composition.R.string.vesdk_video_composition_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_video_composition)
                        )
                    ); true
                } catch (e: NoClassDefFoundError) {
                    // A missing composition panel leaves hasComposition false, which lets the trim
                    // tool be offered instead.
                    false
                }

                // Trim is added only when composition was not, for example with TRIM enabled and
                // the composition panel missing; if both panels are present, only composition
                // appears.
                if (hasFeature(Feature.TRIM) && !hasComposition) {
                    try {
                        throwIfClassNotPresent(VideoTrimToolPanel::class)
                        toolList.add(
                            ToolItem(
                                "imgly_tool_trim",
                                ly.img.android.pesdk.ui.video_trim.R.string.vesdk_video_trim_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_trim)
                            )
                        )
                    } catch (e: NoClassDefFoundError) {
                    }
                }

                // The audio tool does not depend on the composition check above; it is added
                // whenever the feature is enabled and its panel class loads.
                if (hasFeature(Feature.AUDIO)) {
                    try {
                        throwIfClassNotPresent(AudioOverlayOptionsToolPanel::class)
                        toolList.add(
                            ToolItem(
                                "imgly_tool_audio_overlay_options",
                                ly.img.android.pesdk.ui.audio_composition.R.string.vesdk_audio_composition_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_audio)
                            )
                        )
                    } catch (e: NoClassDefFoundError) {
                    }
                }
            }
            // From here on the blocks run for every product, after any video tools. The order of
            // these blocks is the order in which tools appear in the menu.
            if (hasFeature(Feature.TRANSFORM)) {
                // As with each block below, an empty catch drops a tool whose panel class is
                // missing without logging anything, so the default list can come out shorter or
                // even empty.
                try {
                    throwIfClassNotPresent(TransformToolPanel::class)
                    toolList.add(
                        ToolItem(
                            TRANSFORM_TOOL_ID,
                            ly.img.android.pesdk.ui.transform.R.string.pesdk_transform_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_transform)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.FILTER)) {
                try {
                    throwIfClassNotPresent(FilterToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_filter",
                            ly.img.android.pesdk.ui.filter.R.string.pesdk_filter_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_filters)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.ADJUSTMENTS)) {
                try {
                    throwIfClassNotPresent(AdjustmentToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_adjustment",
                            ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_adjust)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.FOCUS)) {
                try {
                    throwIfClassNotPresent(FocusToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_focus",
                            ly.img.android.pesdk.ui.focus.R.string.pesdk_focus_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_focus)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            // Sticker, text, text design and frame are added here if available, but they are not
            // in singleToolUseTools, so a list made of one of them alone never enters single tool
            // mode.
            if (hasFeature(Feature.STICKER)) {
                try {
                    throwIfClassNotPresent(StickerToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_sticker_selection",
                            ly.img.android.pesdk.ui.sticker.R.string.pesdk_sticker_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_sticker)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.TEXT)) {
                try {
                    throwIfClassNotPresent(TextToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_text",
                            ly.img.android.pesdk.ui.text.R.string.pesdk_text_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_text)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.TEXT_DESIGN)) {
                try {
                    throwIfClassNotPresent(TextDesignToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_text_design",
                            ly.img.android.pesdk.ui.text_design.R.string.pesdk_textDesign_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_text_design)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.OVERLAY)) {
                try {
                    throwIfClassNotPresent(OverlayToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_overlay",
                            ly.img.android.pesdk.ui.overlay.R.string.pesdk_overlay_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_overlay)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.FRAME)) {
                try {
                    throwIfClassNotPresent(FrameOptionToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_frame",
                            ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_frame)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.BRUSH)) {
                try {
                    throwIfClassNotPresent(BrushToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_brush",
                            ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_brush)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
        }
        // Runs on every onCreate, whether the list was built here or supplied earlier, so
        // UiStateMenu always reflects the final list.
        setSingleToolId()
    }

    /**
     * Sets the toolList of this product flavor.
     *
     * @see toolList
     */
    fun setToolList(vararg toolList: ToolItem) {
        // The vararg array is copied into a List, the stored list's contents are replaced, and
        // then the single tool id is recomputed.
        toolList.toList().let {
            this@UiConfigMainMenu.toolList.set(it)
            this@UiConfigMainMenu.setSingleToolId()
        }
    }

    /**
     * Sets the toolList of this product flavor.
     *
     * @see toolList
     */
    fun setToolList(toolList: List<ToolItem>) {
        // Same steps as the vararg overload: replace the stored list, then refresh UiStateMenu so
        // its single tool id matches the new list.
        toolList.let {
            this@UiConfigMainMenu.toolList.set(it)
            this@UiConfigMainMenu.setSingleToolId()
        }
    }

    /**
     * Initial tool the main menu should show, or null if none is set.
     */
    val initialTool: String?
        get() = initialToolValue

    /**
     * Initial tool the main menu should show.
     * The initial tool will not be used when in single tool mode.
     *
     * NOTE: The single tool mode doesn't work for all tools. Only use this for the video
     * composition tool (imgly_tool_composition), the video trim tool (imgly_tool_trim), the
     * transform tool (imgly_tool_transform), the filters tool (imgly_tool_filter), the adjustment
     * tool (imgly_tool_adjustment), the focus tool (imgly_tool_focus), the overlay tool
     * (imgly_tool_overlay) and the brush tool (imgly_tool_brush).
     */
    fun setInitialTool(initialTool: String) {
        // The value is stored even in single tool mode; only a warning is logged, and whoever
        // reads initialTool decides whether to honour it.
        initialToolValue = initialTool
        // Checks the mode as it is at call time; if the tool list later enters single tool mode,
        // setSingleToolId logs the same warning again.
        if(isInSingleToolMode) {
            Log.w("IMG.LY","Initial tool is ignored while in single tool mode")
        }
    }

    /**
     * This method returns true, when singleToolUse is enabled and the toolList contains
     * exactly one tool that supports the single tool mode.
     */
    val isInSingleToolMode: Boolean
        get() = singleToolUse && toolList.size == 1 && singleToolUseTools.contains(toolList.single().id)

    /**
     * Derives the single tool id and writes it into UiStateMenu. Example: with singleToolUse true
     * and toolList = [transform], it stores "imgly_tool_transform". With [sticker], or with two
     * tools, or with singleToolUse false, it stores null.
     */
    private fun setSingleToolId() {
        getStateModel(UiStateMenu::class).singleToolId = (
            if (isInSingleToolMode) toolList.single().id else null
        )

        // Warns when an initial tool was already set but single tool mode now applies, so the
        // warning appears whichever of the two was configured last.
        if(isInSingleToolMode && initialTool != null) {
            Log.w("IMG.LY","Initial tool is ignored while in single tool mode")
        }
    }

    /**
     * Always reports no changes, whatever values the list and option properties currently hold.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * Likewise always reports that no value differs from its default, even after setToolList or
     * setInitialTool.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }
}
