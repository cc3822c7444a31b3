/*
 * Runs the options panel for a selected image sticker: a filtered main option list, an unfiltered
 * quick-option bar, and one seek slider that edits the sticker's brightness, saturation, contrast
 * or opacity. onAttached finds the views, builds both adapters from UiConfigSticker and calls
 * refresh. refresh reads the selected layer into currentImageStickerSettings, works out
 * canRemoveBackground and rebuilds the list filter. Clicks go through onItemClick either to
 * actions that change the layer settings and then save history, or to setSeekBarMode, which
 * animates the slider in or out. The public callbacks dereference lists, adapters and views that
 * onAttached creates, so they must not run before it.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.constants.StickerOptionsSeekBarMode
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.utils.FilteredDataSourceList
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

class StickerOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<OptionItem>, SeekSlider.OnSeekBarChangeListener {
    /**
     * Source of the selected layer; it is read again on every refresh rather than cached per
     * sticker.
     */
    private val layerSettings: LayerListSettings = getStateHandler().getSettingsModel(LayerListSettings::class.java)
    private val uiConfig: UiConfigSticker = getStateHandler().getStateModel(UiConfigSticker::class.java)
    private var optionList: FilteredDataSourceList<OptionItem>? = null
    /**
     * Quick options are taken as configured and never filtered. Only their enabled state changes,
     * in onHistoryChanged and onLayerOrderChange.
     */
    private var quickOptionList: ArrayList<OptionItem>? = null
    /**
     * Chooses which sticker property the slider reads and writes. NONE means the slider is hidden.
     */
    private var seekBarMode = StickerOptionsSeekBarMode.NONE
    private var seekBar: SeekSlider? = null
    /**
     * Kept so a new slider transition can cancel the one still running before it starts.
     */
    private var currentSeekBarAnimation: AnimatorSet? = null
    private var optionsListView: HorizontalListView? = null
    private var quickOptionListView: HorizontalListView? = null
    protected var listAdapter: DataSourceListAdapter? = null
    private var quickListAdapter: DataSourceListAdapter? = null
    @JvmField
    internal var currentImageStickerSettings: ImageStickerLayerSettings? = null
    @JvmField
    internal var canRemoveBackground = false

    protected val menuState: UiStateMenu
        get() = getStateHandler().getStateModel(UiStateMenu::class.java)

    val currentImageStickerConfig: ImageStickerAsset?
        get() = if (currentImageStickerSettings != null) currentImageStickerSettings!!.stickerConfig else null

    /**
     * Falls back to white when no image sticker is selected. The result is only used to paint the
     * colour option previews.
     */
    val inkColor: Int
        get() = if (currentImageStickerSettings != null)
            currentImageStickerSettings!!.inkColor
        else
            Color.WHITE

    val tintColor: Int
        get() = if (currentImageStickerSettings != null)
            currentImageStickerSettings!!.tintColor
        else
            Color.WHITE

    var contrast: Float
        get() = if (currentImageStickerSettings != null) currentImageStickerSettings!!.contrast else java.lang.Float.POSITIVE_INFINITY
        set(contrast) {
            if (currentImageStickerSettings != null)
                currentImageStickerSettings!!.contrast = contrast
        }

    var brightness: Float
        get() = if (currentImageStickerSettings != null) currentImageStickerSettings!!.brightness else java.lang.Float.POSITIVE_INFINITY
        set(brightness) {
            if (currentImageStickerSettings != null)
                currentImageStickerSettings!!.brightness = brightness
        }

    var saturation: Float
        get() = if (currentImageStickerSettings != null) currentImageStickerSettings!!.saturation else java.lang.Float.POSITIVE_INFINITY
        set(saturation) {
            if (currentImageStickerSettings != null)
                currentImageStickerSettings!!.saturation = saturation
        }

    var opacity: Float
        get() = if (currentImageStickerSettings != null) currentImageStickerSettings!!.getOpacity() else java.lang.Float.POSITIVE_INFINITY
        set(opacity) {
            if (currentImageStickerSettings != null)
                currentImageStickerSettings!!.setOpacity(opacity)
        }

    override fun getLayoutResource(): Int = LAYOUT

    /**
     * Undo and redo for this panel cover the whole layer list, so deleting, reordering and
     * per-sticker edits all fall under it.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>>? = arrayOf(LayerListSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        seekBar = panelView.findViewById<View>(R.id.seekBar) as SeekSlider

        optionsListView = panelView.findViewById<View>(ly.img.android.pesdk.ui.R.id.optionList) as HorizontalListView
        optionsListView!!.setAnimated(false)
        quickOptionListView = panelView.findViewById<View>(R.id.quickOptionList) as HorizontalListView

        seekBar!!.setOnSeekBarChangeListener(this)
        // The slider's hard bounds are -1 to 1. Each mode's own min and max are animated in later
        // by updateSeekBarView.
        seekBar!!.setAbsoluteMinMaxValue(-1f, 1f)
        // The slider starts fully transparent and pushed down by its own height, which matches the
        // hidden state that updateSeekBarView animates to for NONE.
        seekBar!!.alpha = 0f
        seekBar!!.value = 0f
        seekBar!!.translationY = seekBar!!.height.toFloat()
        quickOptionListView!!.translationY = seekBar!!.height.toFloat()

        listAdapter = DataSourceListAdapter()
        optionList = createOptionList()
        // Both adapters report clicks to this panel, so one onItemClick serves main and quick
        // options alike.
        listAdapter!!.onItemClickListener = this
        listAdapter!!.setData(optionList!!)
        optionsListView!!.adapter = listAdapter!!

        quickListAdapter = DataSourceListAdapter()
        quickOptionList = createQuickOptionList()
        quickListAdapter!!.setData(quickOptionList!!)
        quickListAdapter!!.onItemClickListener = this
        quickOptionListView!!.adapter = quickListAdapter

        // Must come after both adapters exist, because refresh changes the filter and the seek
        // mode, and those touch optionList and listAdapter.
        refresh()
    }

    override fun onItemClick(entity: OptionItem) {
        // OPTION_COLOR_INK and OPTION_COLOR_TINT share the values 2 and 1 with
        // OPTION_COLOR_COLORIZED and OPTION_COLOR_SOLID. So the current colour options land in
        // these two branches.
        when (entity.id) {
            StickerOptionToolPanel.OPTION_ADD -> openStickerSelection()
            StickerOptionToolPanel.OPTION_COLOR_TINT -> {
                openColorTintSelect()
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
            }
            StickerOptionToolPanel.OPTION_COLOR_INK -> {
                openColorInkSelect()
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
            }
            StickerOptionToolPanel.OPTION_FLIP_H -> {
                flipSticker(false)
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
            }
            StickerOptionToolPanel.OPTION_FLIP_V -> {
                flipSticker(true)
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
            }
            StickerOptionToolPanel.OPTION_TO_FRONT -> {
                bringStickerToFront()
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
            }
            // Delete, add, straighten, duration and undo/redo leave the slider mode as it is. Most
            // other actions first switch the slider off.
            StickerOptionToolPanel.OPTION_DELETE -> deleteSticker()

            // Clicking the option of the mode already shown passes that same mode again, which
            // setSeekBarMode treats as a toggle back to NONE.
            StickerOptionToolPanel.OPTION_CONTRAST -> setSeekBarMode(StickerOptionsSeekBarMode.CONTRAST)
            StickerOptionToolPanel.OPTION_SATURATION -> setSeekBarMode(StickerOptionsSeekBarMode.SATURATION)
            StickerOptionToolPanel.OPTION_BRIGHTNESS -> setSeekBarMode(StickerOptionsSeekBarMode.BRIGHTNESS)
            StickerOptionToolPanel.OPTION_OPACITY -> setSeekBarMode(StickerOptionsSeekBarMode.OPACITY)

            StickerOptionToolPanel.OPTION_STRAIGHTEN -> straightenSticker()
            StickerOptionToolPanel.OPTION_REPLACE -> {
                replaceCurrentSticker()
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
            }
            StickerOptionToolPanel.OPTION_REMOVE_BG -> {
                setSeekBarMode(StickerOptionsSeekBarMode.NONE)
                toggleRemoveBackground()
            }
            StickerOptionToolPanel.OPTION_DURATION -> selectDuration()

            StickerOptionToolPanel.OPTION_REDO -> redoLocalState()
            StickerOptionToolPanel.OPTION_UNDO -> undoLocalState()
        }
    }

    override fun onOnSeekBarValueChange(bar: SeekSlider, value: Float) {
        when (seekBarMode) {
            StickerOptionsSeekBarMode.BRIGHTNESS -> brightness = value
            StickerOptionsSeekBarMode.SATURATION -> saturation = value
            // Positive slider values are doubled before storing and negative ones are kept. For
            // example, 0.5 stores a contrast of 1.0 and -0.3 stores -0.3. updateSeekBarView halves
            // positives to undo this.
            StickerOptionsSeekBarMode.CONTRAST -> contrast = if (value > 0f) value * 2 else value
            StickerOptionsSeekBarMode.OPACITY -> opacity = value
            else -> {
            }
        }
    }

    /**
     * History is saved once when the thumb is released, not on every value change during a drag.
     */
    override fun onOnSeekBarThumbLeaved(bar: SeekSlider, value: Float) {
        saveLocalState()
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        if (currentImageStickerSettings != null) {
            // Takes the sticker out of edit mode before the base class detaches the panel.
            currentImageStickerSettings!!.isInEditMode = false
        }
        return super.onBeforeDetach(panelView, revertChanges)
    }

    override fun createShowAnimator(panelView: View): Animator {
        val resultAnimatorSet = AnimatorSet()
        val listFadeTo = ObjectAnimator.ofFloat(optionsListView, "alpha", 0f, 1f)
        val quick_listFadeTo = ObjectAnimator.ofFloat(quickOptionListView, "alpha", 0f, 1f)
        val translateIn = ObjectAnimator.ofFloat(optionsListView, "translationY", optionsListView!!.height.toFloat(), 0f)
        // The quick bar slides from half its own height down to the seek bar's height, where it
        // sits while the slider is hidden.
        val translateToolBarIn = ObjectAnimator.ofFloat(quickOptionListView, "translationY", quickOptionListView!!.height / 2f, seekBar!!.height.toFloat())


        resultAnimatorSet.playTogether(
            listFadeTo,
            quick_listFadeTo,
            translateIn,
            translateToolBarIn
        )
        // SetHardwareAnimatedViews is attached as the set's listener for the two animated lists.
        resultAnimatorSet.addListener(SetHardwareAnimatedViews(optionsListView!!, quickOptionListView!!))

        resultAnimatorSet.duration = 300
        return resultAnimatorSet
    }

    override fun createExitAnimator(panelView: View): Animator {
        val resultAnimatorSet = AnimatorSet()
        val listFadeTo = ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f)
        // On exit, the whole panel fades out and drops by the height of the option list.
        val translateFadeTo = ObjectAnimator.ofFloat(panelView, "translationY", 0f, optionsListView!!.height.toFloat())
        resultAnimatorSet.playTogether(
            listFadeTo,
            translateFadeTo
        )
        resultAnimatorSet.addListener(SetHardwareAnimatedViews(panelView))

        resultAnimatorSet.duration = 300
        return resultAnimatorSet
    }

    override fun refresh() {
        currentImageStickerSettings = getCurrentImageStickerSettings()
        // Background removal is offered only for a temporary sticker asset whose layer reports
        // removal support as YES. Any other state, or no sticker, gives false.
        canRemoveBackground = currentImageStickerConfig != null
                && currentImageStickerConfig!!.isTemporary
                && currentImageStickerSettings?.backgroundRemovalState === StickerBackgroundRemovalSupport.YES
        // With no image sticker selected, the previous filter stays in place.
        if (currentImageStickerConfig != null)
            updateOptionListFilter(currentImageStickerConfig!!)
        // If the mode is already NONE, this passes through the toggle branch of setSeekBarMode,
        // which also clears the main list selection.
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
    }

    override fun onDetached() {
        currentImageStickerSettings = null
    }

    protected fun selectDuration() {
        // Local state is saved before the duration sub tool opens.
        saveLocalState()
        menuState.openSubTool("imgly_tool_sprite_duration")
    }

    protected fun createQuickOptionList(): ArrayList<OptionItem>? {
        return uiConfig.quickOptionList
    }

    @Deprecated("", ReplaceWith("null"))
    protected fun createOptionList(config: ImageStickerAsset): ArrayList<OptionItem>? {
        return null
    }

    // wraps all configured options in a filterable list
    protected fun createOptionList(): FilteredDataSourceList<OptionItem> {
        // The filter is set later by updateOptionListFilter. Until then the list shows every
        // configured option.
        val allOptionsList = FilteredDataSourceList<OptionItem>()
        allOptionsList.source = uiConfig.optionList
        return allOptionsList
    }

    // creates the filter for the option view
    protected fun updateOptionListFilter(config: ImageStickerAsset) {
        // Default visible options
        val tempOptionVisibilityFilter = ArrayList<Int>()
        // These ids are the only main-list options that can ever be visible. Flip, delete, front
        // and undo/redo are always filtered out here.
        tempOptionVisibilityFilter.add(OPTION_REPLACE)
        tempOptionVisibilityFilter.add(OPTION_OPACITY)
        tempOptionVisibilityFilter.add(OPTION_DURATION)
        if (config.isTemporary) tempOptionVisibilityFilter.add(OPTION_REMOVE_BG)

        // Example: a temporary sticker in ADJUSTMENT_OPTIONS mode whose removal state is not YES
        // shows replace, opacity, duration, brightness, contrast and saturation. Remove-background
        // stays hidden because canRemoveBackground is false.
        when (config.optionMode) {
            ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS -> {
                tempOptionVisibilityFilter.add(OPTION_BRIGHTNESS)
                tempOptionVisibilityFilter.add(OPTION_CONTRAST)
                tempOptionVisibilityFilter.add(OPTION_SATURATION)
            }
            ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER -> tempOptionVisibilityFilter.add(OPTION_COLOR_COLORIZED)
            ImageStickerAsset.OPTION_MODE.SOLID_STICKER -> tempOptionVisibilityFilter.add(OPTION_COLOR_SOLID)
            ImageStickerAsset.OPTION_MODE.NO_OPTIONS -> {
            }
            else -> throw RuntimeException("Not supported option mode")
        }

        // The source is set again from the config before the new filter is applied.
        optionList!!.source = uiConfig.optionList
        optionList!!.filter = FilteredDataSourceList.Filter<OptionItem> { option ->
            option.id in tempOptionVisibilityFilter && (option.id != OPTION_REMOVE_BG || canRemoveBackground)
        }

        // Init the colors
        for (option in optionList!!) {
            // Only the colour option matching the sticker's mode passes the filter. Colorized
            // shows the ink colour and solid shows the tint colour. Unlike updateColor, this sets
            // no dirty flag and invalidates no items.
            if (option is StickerColorOption) {
                if (option.id == OPTION_COLOR_COLORIZED)
                    option.setColor(inkColor)
                else if (option.id == OPTION_COLOR_SOLID)
                    option.setColor(tintColor)
            }
        }
    }

    fun onBackgroundRemovalStatusChanged() {
        // The flag flips only when the layer state is YES while the flag is false, or NO while it
        // is true. Any other state, or no sticker, leaves the flag and the list untouched.
        if ((currentImageStickerSettings?.backgroundRemovalState === StickerBackgroundRemovalSupport.YES && !canRemoveBackground)
            || (currentImageStickerSettings?.backgroundRemovalState === StickerBackgroundRemovalSupport.NO && canRemoveBackground)
        ) {
            canRemoveBackground = !canRemoveBackground
            // Makes the filter run again so the remove-background option appears or disappears.
            optionList!!.invalidateWrapperList()
        }
    }

    fun onBackgroundRemovalToggle() {
        // Only the first option with the remove-background id is updated. Its activated state
        // follows the layer's removeBackground, or false without a sticker.
        for (option in optionList!!)
            if (option.id == OPTION_REMOVE_BG) {
                if (option is ActivatableOption)
                    option.setActivated(currentImageStickerSettings?.removeBackground ?: false)
                listAdapter!!.invalidateItem(option)
                break
            }
    }

    fun onHistoryChanged(historyState: HistoryState) {
        for (option in quickOptionList!!) {
            if (option is ToggleOption) {
                if (option.id == OPTION_REDO || option.id == OPTION_UNDO) {
                    // Redo is enabled when at least one redo step exists and undo when at least
                    // one undo step exists. Every ToggleOption is redrawn, not only these two.
                    option.setEnabled(option.id == OPTION_REDO && historyState.hasRedoState(1) || option.id == OPTION_UNDO && historyState.hasUndoState(1))
                }
                quickListAdapter!!.invalidateItem(option)
            }
        }
    }

    fun onLayerOrderChange() {
        for (option in quickOptionList!!) {
            if (option is ToggleOption) {
                if (option.id == OPTION_TO_FRONT)
                    // Bring-to-front is disabled while the selected layer is already topmost.
                    option.setEnabled(!layerSettings.isLayerAtTop(layerSettings.selected))
                quickListAdapter!!.invalidateItem(option)
            }
        }
    }

    /**
     * Set visibility of the stickerOption Buttons,
     * if a sticker is selected and the Sticker option Panel is open
     *
     * @param menuState the current menuState
     */
    fun changeQuickOptionVisibility(menuState: UiStateMenu) {
        // Compared by identity with the current tool. INVISIBLE hides the bar but keeps its layout
        // space.
        quickOptionListView!!.visibility = if (menuState.currentTool === this)
            View.VISIBLE
        else
            View.INVISIBLE

    }

    fun updateSeekBarView() {
        // Reads the stored value for the current mode so the slider lands on it. NONE animates the
        // value to 0.
        val seekBarValue = when (seekBarMode) {
            StickerOptionsSeekBarMode.BRIGHTNESS -> brightness
            StickerOptionsSeekBarMode.SATURATION -> saturation
            StickerOptionsSeekBarMode.CONTRAST -> {
                var contrast = contrast
                // Reverses the doubling in onOnSeekBarValueChange. For example, a stored contrast
                // of 1.0 shows as 0.5 and -0.3 shows as -0.3.
                if (contrast > 0) contrast /= 2f
                contrast
            }
            StickerOptionsSeekBarMode.OPACITY -> opacity
            StickerOptionsSeekBarMode.NONE -> 0f
        }

        val animate = seekBarMode != StickerOptionsSeekBarMode.NONE
        if (currentSeekBarAnimation != null) {
            // Cancelling the previous set leaves the slider wherever that set stopped. The new
            // animators below start from those current values, so repeated mode changes do not
            // jump.
            currentSeekBarAnimation!!.cancel()
            currentSeekBarAnimation = null
        }

        val animatorSet = AnimatorSet()
        // The slider's min and max are animated to the mode's own range alongside the value, so
        // the thumb moves smoothly when the range changes.
        val changeSeekBarMin = ObjectAnimator.ofFloat(seekBar, "min", seekBar!!.min, seekBarMode.min)
        val changeSeekBarMax = ObjectAnimator.ofFloat(seekBar, "max", seekBar!!.max, seekBarMode.max)
        val changeSeekBarValue = ObjectAnimator.ofFloat(seekBar, "value", seekBar!!.value, seekBarValue)
        val fadeAnim = ObjectAnimator.ofFloat(seekBar, "alpha", seekBar!!.alpha, if (animate) 1f else 0f)
        val moveAnim = ObjectAnimator.ofFloat(seekBar, "translationY", seekBar!!.translationY, if (animate) 0f else seekBar!!.height.toFloat())
        // The quick bar moves to the same target offset as the slider, 0 when shown and the
        // slider's height when hidden, so the two stay together.
        val quickMoveAnim = ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar!!.translationY, if (animate) 0f else seekBar!!.height.toFloat())

        animatorSet.playTogether(
            changeSeekBarMin,
            changeSeekBarMax,
            changeSeekBarValue,
            fadeAnim,
            moveAnim,
            quickMoveAnim
        )
        animatorSet.addListener(object : Animator.AnimatorListener {
            // Set on cancel so that the end callback of a superseded run does not change
            // visibility behind the run that replaced it.
            var isCanceled = false

            override fun onAnimationStart(animation: Animator) {
                // The slider is made visible at the start even when fading out, so the fade itself
                // can be seen.
                seekBar!!.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!isCanceled)
                    // After a completed run, a fully transparent slider becomes INVISIBLE so it
                    // stops taking touches.
                    seekBar!!.visibility =
                            if (seekBar!!.alpha == 0f) View.INVISIBLE else View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
                isCanceled = true
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animatorSet.duration = 300
        currentSeekBarAnimation = animatorSet
        animatorSet.start()
    }

    fun onConfigChange() {
        // refresh reloads the sticker and filter, and updateSeekBarView then animates the slider
        // for the resulting mode.
        refresh()
        updateSeekBarView()
    }

    fun updateColor() {
        // Colour previews are refreshed only while an image sticker is selected. Each changed
        // option is flagged dirty and redrawn.
        if (currentImageStickerSettings != null) {
            for (option in optionList!!) {
                if (option is StickerColorOption) {
                    if (option.id == OPTION_COLOR_COLORIZED) {
                        option.setColor(inkColor)
                        option.setDirtyFlag(true)
                        listAdapter!!.invalidateItem(option)
                    } else if (option.id == OPTION_COLOR_SOLID) {
                        option.setColor(tintColor)
                        option.setDirtyFlag(true)
                        listAdapter!!.invalidateItem(option)
                    }
                }
            }
        }
    }

    fun saveHistoryOnTouchEnd(menuState: UiStateMenu) {
        // Saves only when this panel's class is the one currently open, so touches that end while
        // another tool is open record nothing here.
        if (menuState.currentPanelData.panelClass == this.javaClass)
            saveLocalState()
    }

    fun openColorTintSelect() {
        selectTintColor()
    }

    fun openColorInkSelect() {
        selectInkColor()
    }

    fun openStickerSelection() {
        // Adding a sticker opens selection as a main tool, while replaceCurrentSticker opens the
        // same tool id as a sub tool.
        menuState.openMainTool("imgly_tool_sticker_selection")
    }

    fun selectTintColor() {
        menuState.openSubTool("imgly_tool_sticker_tint_color")
    }

    fun selectInkColor() {
        menuState.openSubTool("imgly_tool_sticker_ink_color")
    }

    fun flipSticker(vertical: Boolean) {
        if (currentImageStickerSettings != null) {
            // false flips horizontally and true flips vertically. Local state is saved even when
            // no sticker is selected.
            if (vertical)
                currentImageStickerSettings!!.flipVertical()
            else
                currentImageStickerSettings!!.flipHorizontal()
        }
        saveLocalState()
    }

    fun deleteSticker() {
        if ((currentImageStickerSettings != null)) {
            layerSettings.removeLayer(currentImageStickerSettings!!)
            // Deletion is recorded with saveEndState, unlike the other edits here, which use
            // saveLocalState.
            saveEndState()
        }
    }

    fun toggleRemoveBackground() {
        if ((currentImageStickerSettings != null)) {
            currentImageStickerSettings!!.toggleRemoveBackground()
            saveLocalState()
        }
    }

    fun bringStickerToFront() {
        if (currentImageStickerSettings != null) {
            layerSettings.bringLayerToFront(currentImageStickerSettings!!)
            saveLocalState()
        }
    }

    fun straightenSticker() {
        if (currentImageStickerSettings != null) {
            // The sticker is counter-rotated against the image transform. For example, a transform
            // rotation of 90 sets the sticker rotation to -90. State is saved even without a
            // sticker.
            currentImageStickerSettings!!.setStickerRotation(-getStateHandler().getSettingsModel<TransformSettings>(TransformSettings::class.java).rotation)
        }
        saveLocalState()
    }

    fun replaceCurrentSticker() {
        menuState.openSubTool("imgly_tool_sticker_selection")
    }

    private fun setSeekBarMode(newSeekBarMode: StickerOptionsSeekBarMode) {
        // Passing the mode already set acts as a toggle: it switches to NONE and clears the main
        // list selection. Any other mode is taken as given and the selection is left alone.
        if (seekBarMode == newSeekBarMode) {
            seekBarMode = StickerOptionsSeekBarMode.NONE
            (listAdapter as DataSourceListAdapter).setSelection(null)
        } else {
            seekBarMode = newSeekBarMode
        }
        updateSeekBarView()
    }

    /**
     * Get the current ImageSticker settings!
     *
     * @return Returns a settings object if there is use an ImageSticker right now
     */
    private fun getCurrentImageStickerSettings(): ImageStickerLayerSettings? {
        // Returns null when nothing is selected or when the selected layer is not an image sticker
        // layer, such as a text layer.
        val selectedLayer = layerSettings.selected as? ImageStickerLayerSettings ?: return null
        return selectedLayer
    }

    companion object {
        /**
         * The id of the Panel.
         */
        const val TOOL_ID = "imgly_tool_sticker_options"
        /**
         * Layout inflated for the panel through getLayoutResource.
         */
        private val LAYOUT = R.layout.imgly_panel_tool_sticker_options

        /**
         * These ids must match the ids of the configured OptionItems. Colorized and solid reuse
         * the values of the deprecated ink and tint ids, 2 and 1.
         */
        const val OPTION_CONTRAST = 10
        const val OPTION_UNDO = 9
        const val OPTION_REDO = 8
        const val OPTION_DELETE = 7
        const val OPTION_DURATION = 16
        const val OPTION_TO_FRONT = 6
        @Deprecated("Please use OPTION_COLOR_COLORIZED instead", ReplaceWith("OPTION_COLOR_COLORIZED"))
        const val OPTION_COLOR_INK = 2
        const val OPTION_SATURATION = 11
        const val OPTION_STRAIGHTEN = 5
        const val OPTION_FLIP_V = 4
        const val OPTION_FLIP_H = 3
        @Deprecated("Please use OPTION_COLOR_SOLID instead", ReplaceWith("OPTION_COLOR_SOLID"))
        const val OPTION_COLOR_TINT = 1
        const val OPTION_ADD = 0
        const val OPTION_REPLACE = 14
        const val OPTION_OPACITY = 13
        const val OPTION_BRIGHTNESS = 12
        const val OPTION_COLOR_COLORIZED = 2
        const val OPTION_COLOR_SOLID = 1
        const val OPTION_REMOVE_BG = 15
    }
}
