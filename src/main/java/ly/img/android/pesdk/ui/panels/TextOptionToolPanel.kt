/*
 * Runs the options panel for the selected text layer. On attach it reads align, text color and
 * background color from the layer's sticker config, or from the configured defaults. It writes
 * those values into the configured option items and binds two horizontal lists, main options and
 * quick options, whose clicks both go to onItemClick. A click either saves local history and opens
 * a sub-tool through the menu state, or edits the layer directly: align, flip, straighten, reorder
 * or delete. The cached option items and currentTextLayerSettings are shared by refresh and
 * updateUi, while the history and layer-order callbacks enable or disable the undo, redo and
 * to-front quick options.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Paint
import android.view.View
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateText
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * Serves as the click listener for both adapters, so one id space decides what a tap does,
 * whichever list it came from.
 */
open class TextOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
        DataSourceListAdapter.OnItemClickListener<OptionItem> {
    /**
     * The layer list whose selected layer this panel edits; it is also used to clear the
     * selection, remove a layer or bring one to the front.
     */
    private val layerSettings: LayerListSettings = stateHandler.getSettingsModel(LayerListSettings::class.java)
    private val uiConfigText: UiConfigText = stateHandler.getSettingsModel(UiConfigText::class.java)
    protected val uiStateText: UiStateText = stateHandler.getStateModel(UiStateText::class.java)
    /**
     * Null when the selected layer is not a text layer, and after onDetached; every editing action
     * reaches it through ?. and so does nothing while it is null.
     */
    private var currentTextLayerSettings: TextLayerSettings? = null

    /**
     * Set in onAttached only when a configured item with the matching id also has the matching
     * type; otherwise it stays null and updateUi and toggleAlign skip it.
     */
    private var textColorOption: TextStickerColorOption? = null
    private var textBackgroundColorOption: TextStickerColorOption? = null
    private var textAlignOption: TextStickerAlignOption? = null

    /**
     * Assigned in onAttached; the animators, onHistoryChanged, onLayerOrderChange and
     * changeQuickOptionVisibility read these and must not run before it.
     */
    private lateinit var optionsListView: HorizontalListView
    private lateinit var quickOptionListView: HorizontalListView
    private lateinit var quickListAdapter: DataSourceListAdapter
    private lateinit var listAdapter: DataSourceListAdapter
    private lateinit var quickOptionList: ArrayList<OptionItem>

    /**
     * Start values only; onAttached overwrites all three before the option list is built.
     */
    private var currentAlign: Paint.Align = Paint.Align.LEFT
    private var currentColor: Int = uiConfigText.getDefaultTextColor()
    private var currentBackgroundColor: Int = uiConfigText.getDefaultTextBackgroundColor()

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun getLayoutResource(): Int = LAYOUT

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        // These values must be set before createOptionList runs, because it copies them into the
        // items; with no text layer selected, align falls back to LEFT and the colors to the
        // configured defaults.
        currentTextLayerSettings = getCurrentTextLayerSettings()
        currentTextLayerSettings?.stickerConfig.let {
            currentAlign = it?.align ?: Paint.Align.LEFT
            currentColor = it?.color ?: uiConfigText.getDefaultTextColor()
            currentBackgroundColor = it?.backgroundColor ?: uiConfigText.getDefaultTextBackgroundColor()
        }

        val optionList = createOptionList()
        // Keeps references to the color, background color and align items so later changes can
        // repaint just those items.
        optionList.forEach {
            if (it is TextStickerOption) {
                when (it.id) {
                    OPTION_COLOR -> textColorOption = it as? TextStickerColorOption
                    OPTION_BG_COLOR -> textBackgroundColorOption = it as? TextStickerColorOption
                    OPTION_ALIGN -> textAlignOption = it as? TextStickerAlignOption
                }
            }
        }

        listAdapter = DataSourceListAdapter()
        listAdapter.data = optionList
        listAdapter.onItemClickListener = this
        // The main list's id comes from the shared UI resources, while the quick list's id comes
        // from the text module's resources.
        optionsListView = panelView.findViewById(ly.img.android.pesdk.ui.R.id.optionList)
        optionsListView.adapter = listAdapter

        quickOptionListView = panelView.findViewById(R.id.quickOptionList)
        quickListAdapter = DataSourceListAdapter()
        quickOptionList = createQuickOptionList()
        quickListAdapter.data = quickOptionList
        quickListAdapter.onItemClickListener = this
        quickOptionListView.adapter = quickListAdapter
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        // Takes the layer out of edit mode before the base class handles the detach.
        currentTextLayerSettings?.isInEditMode = false
        return super.onBeforeDetach(panelView, revertChanges)
    }

    override fun onDetached() {
        currentTextLayerSettings = null
    }

    override fun createShowAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        val alphaMaxValues = floatArrayOf(0f, 1f)
        // Each list slides up from its own height to 0 while fading in; for example, a list 120 px
        // tall starts at translationY 120.
        val translationMaxValues = floatArrayOf(optionsListView.height.toFloat(), 0f)
        val quickTranslationMaxValues = floatArrayOf(quickOptionListView.height.toFloat(), 0f)

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionsListView, "alpha", *alphaMaxValues),
                ObjectAnimator.ofFloat(quickOptionListView, "alpha", *alphaMaxValues),
                ObjectAnimator.ofFloat(optionsListView, "translationY", *translationMaxValues),
                ObjectAnimator.ofFloat(quickOptionListView, "translationY", *quickTranslationMaxValues)
        )
        animatorSet.addListener(SetHardwareAnimatedViews(optionsListView, quickOptionListView))
        animatorSet.duration = 300
        return animatorSet
    }

    override fun createExitAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        // The whole panel moves down by the options list's height, not by its own height, while it
        // fades out.
        val translationMaxValues = floatArrayOf(0f, optionsListView.height.toFloat())

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", *translationMaxValues)
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        animatorSet.duration = 300
        return animatorSet
    }

    override fun refresh() {
        // Re-reads the selection, which may have changed since attach, before repainting the
        // items.
        currentTextLayerSettings = getCurrentTextLayerSettings()
        updateUi()
    }

    override fun onItemClick(entity: OptionItem) {
        // Ids that match no branch are ignored.
        when (entity.id) {
            OPTION_EDIT -> openTextEdit()
            OPTION_COLOR -> selectColor()
            OPTION_BG_COLOR -> selectBackgroundColor()
            OPTION_ALIGN -> toggleAlign()
            OPTION_ADD -> openAddNewText()
            OPTION_FLIP_H -> flipSticker(false)
            OPTION_FLIP_V -> flipSticker(true)
            OPTION_TO_FRONT -> bringStickerToFront()
            OPTION_DELETE -> deleteSticker()
            OPTION_STRAIGHTEN -> straightenSticker()
            OPTION_FONT -> selectFont()
            OPTION_UNDO -> undoLocalState()
            OPTION_REDO -> redoLocalState()
            OPTION_DURATION -> selectDuration()
        }
    }

    protected open fun createOptionList(): ArrayList<OptionItem> {
        // A color or align value is applied only when the item with that id has the expected type;
        // every other item passes through unchanged.
        val optionList = uiConfigText.optionList
        optionList.forEach {
            when (it.id) {
                OPTION_COLOR -> if (it is TextStickerColorOption) it.setColor(currentColor)
                OPTION_BG_COLOR -> if (it is TextStickerColorOption) it.setColor(currentBackgroundColor)
                OPTION_ALIGN -> if (it is TextStickerAlignOption) it.align = currentAlign
            }
        }
        // The option items themselves are updated here, so they carry the current color and align
        // values into the adapter.
        return optionList
    }

    protected open fun createQuickOptionList(): ArrayList<OptionItem> {
        return uiConfigText.quickOptionsList
    }

    protected open fun getMenuState(): UiStateMenu = stateHandler.getStateModel(UiStateMenu::class.java)
    /**
     * Unlike the other sub-tool openers, this does not save local state first; onDoubleTapped
     * saves the end state before calling it.
     */
    protected open fun openTextEdit() {
        getMenuState().openSubTool("imgly_tool_text")
    }

    protected open fun selectDuration() {
        saveLocalState()
        getMenuState().openSubTool("imgly_tool_sprite_duration")
    }

    protected open fun selectFont() {
        saveLocalState()
        getMenuState().openSubTool("imgly_tool_text_font")
    }

    protected open fun selectColor() {
        saveLocalState()
        getMenuState().openSubTool("imgly_tool_text_foreground_color")
    }

    protected open fun openAddNewText() {
        saveLocalState()
        // Clears the selection so that no existing layer is selected when the text sub-tool opens.
        layerSettings.selected = null
        getMenuState().openSubTool("imgly_tool_text")
    }

    protected open fun selectBackgroundColor() {
        saveLocalState()
        getMenuState().openSubTool("imgly_tool_text_background_color")
    }

    protected open fun toggleAlign() {
        // Cycles LEFT to CENTER to RIGHT and back to LEFT; two taps starting from LEFT give RIGHT.
        currentAlign = when (currentAlign) {
            Paint.Align.LEFT -> Paint.Align.CENTER
            Paint.Align.CENTER -> Paint.Align.RIGHT
            Paint.Align.RIGHT -> Paint.Align.LEFT
        }

        // The item, the layer config and the UI text state are all given the same new align.
        textAlignOption?.apply {
            align = currentAlign
            listAdapter.invalidateItem(this)
        }
        setAlign(currentAlign)
        uiStateText.textAlignment = currentAlign
    }

    open fun saveHistoryOnTouchEnd(menuState: UiStateMenu) {
        // The panel class is compared by exact class, so local state is saved only when the
        // current panel is this class.
        if (menuState.currentPanelData.panelClass == javaClass) {
            saveLocalState()
        }
    }

    open fun updateUi() {
        // Takes its values from the layer's sticker config; with no text layer or no config,
        // nothing is repainted.
        currentTextLayerSettings?.stickerConfig?.let {
            textColorOption?.apply {
                setColor(it.color)
                listAdapter.invalidateItem(this)
            }
            textBackgroundColorOption?.apply {
                setColor(it.backgroundColor)
                listAdapter.invalidateItem(this)
            }
            textAlignOption?.apply {
                align = it.align
                listAdapter.invalidateItem(this)
            }
        }
    }

    open fun onDoubleTapped() {
        // Ignored unless attached; saves the end state before the text sub-tool opens.
        if (isAttached()) {
            saveEndState()
            openTextEdit()
        }
    }

    open fun onHistoryChanged(historyState: HistoryState) {
        quickOptionList.forEach {
            if (it is ToggleOption) {
                if (it.id == OPTION_REDO || it.id == OPTION_UNDO) {
                    // Undo is enabled when at least one undo step exists and redo when at least
                    // one redo step exists; right after a single edit, undo is enabled and redo is
                    // disabled.
                    it.setEnabled(it.id == OPTION_REDO && historyState.hasRedoState(1) || it.id == OPTION_UNDO && historyState.hasUndoState(1))
                }
                // Every ToggleOption is repainted, not only undo and redo.
                quickListAdapter.invalidateItem(it)
            }
        }
    }

    open fun onLayerOrderChange() {
        quickOptionList.forEach {
            if (it is ToggleOption) {
                if (it.id == OPTION_TO_FRONT) {
                    // Disabled when the selected layer is already at the top, since it cannot move
                    // further forward.
                    it.setEnabled(!layerSettings.isLayerAtTop(layerSettings.selected))
                }
                quickListAdapter.invalidateItem(it)
            }
        }
    }

    open fun changeQuickOptionVisibility(menuState: UiStateMenu) {
        // Reference equality, so only this panel instance counts; INVISIBLE keeps the list's space
        // in the layout.
        quickOptionListView.visibility =
                if (menuState.currentTool === this) View.VISIBLE else View.INVISIBLE
    }

    open fun flipSticker(vertical: Boolean) {
        // Flips the layer, then records the result in local history.
        if (vertical) currentTextLayerSettings?.flipVertical() else currentTextLayerSettings?.flipHorizontal()
        saveLocalState()
    }

    open fun deleteSticker() {
        // Only a text layer is removed, and this action saves the end state rather than local
        // state.
        currentTextLayerSettings?.let {
            layerSettings.removeLayer(it)
            saveEndState()
        }
    }

    open fun setAlign(align: Paint.Align) {
        // Writes the align into the config, then calls refreshConfig on the layer.
        currentTextLayerSettings?.stickerConfig?.align = align
        currentTextLayerSettings?.refreshConfig()
    }

    open fun bringStickerToFront() {
        currentTextLayerSettings?.let {
            layerSettings.bringLayerToFront(it)
            saveLocalState()
        }
    }

    open fun straightenSticker() {
        // Sets the sticker rotation to the negative of the image's rotation; an image rotation of
        // 90 gives a sticker rotation of -90.
        currentTextLayerSettings?.stickerRotation = -stateHandler.getSettingsModel(TransformSettings::class.java).rotation
        saveLocalState()
    }

    /**
     * Null when nothing is selected or when the selected layer is not a text layer.
     */
    private fun getCurrentTextLayerSettings(): TextLayerSettings? = layerSettings.run { selected as? TextLayerSettings }

    companion object {
        const val TOOL_ID = "imgly_tool_text_options"
        private val LAYOUT = R.layout.imgly_panel_tool_text_option
        /**
         * These ids are matched against the configured option items in onItemClick. The ones that
         * [UiConfigText] gives its items are its resource ids; any new id must be unique among all
         * of them.
         */
        const val OPTION_ADD = R.id.btn_text_apply
        const val OPTION_EDIT = R.id.btn_text_input

        const val OPTION_COLOR = R.id.btn_text_color
        const val OPTION_BG_COLOR = R.id.btn_text_background_color
        const val OPTION_ALIGN = R.id.btn_text_alignment
        const val OPTION_FLIP_H = 6
        const val OPTION_FLIP_V = 7
        const val OPTION_TO_FRONT = R.id.btn_sticker_toFront
        const val OPTION_DELETE = 9
        const val OPTION_STRAIGHTEN = 10
        const val OPTION_UNDO = R.id.option_undo
        const val OPTION_REDO = R.id.option_redo
        const val OPTION_FONT = R.id.btn_text_font
        const val OPTION_DURATION = 13
    }
}
