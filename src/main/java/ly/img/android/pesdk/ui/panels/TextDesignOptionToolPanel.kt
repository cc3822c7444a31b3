/*
 * Drives the options of the selected text design layer. On attach it fills one list with the
 * layouts of UiConfigTextDesign and a second list with its quick options, then syncs the
 * selection, the undo and redo states and the to-front state. A layout click swaps the layer's
 * sticker config for the chosen TextDesign asset. The quick options act on the layer selected at
 * the moment of the click and save either a local history step or the end state. The open refresh
 * methods (setSelection, onHistoryChanged, onLayerOrderChange, changeQuickOptionVisibility,
 * saveHistoryOnTouchEnd, onDoubleTapped) only update the lists, save history or open the editor,
 * so they are meant to be called when the selection, history, layer order, menu or touch state
 * changes.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.TextDesignInvertOption
import ly.img.android.pesdk.ui.panels.item.TextDesignItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The options of the selected text design: its layout, and quick options to add a new text
 * design, delete this one, invert it, bring it to front, and undo and redo within the tool.
 */
open class TextDesignOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    /**
     * Holds the layer selection and is the model named for history, so every layer edit made here
     * goes through it.
     */
    private val layerSettings = stateHandler[LayerListSettings::class.java]
    private val uiConfig = stateHandler[UiConfigTextDesign::class.java]
    private val uiState = stateHandler[UiStateTextDesign::class.java]
    private val assetConfig = stateHandler[AssetConfig::class.java]

    private var listView: HorizontalListView? = null
    private var quickOptionListView: HorizontalListView? = null
    private val listAdapter = DataSourceListAdapter()
    private val quickListAdapter = DataSourceListAdapter()

    /**
     * Read again on every access, so after a delete or a new selection it follows
     * LayerListSettings; it is null when nothing is selected or the selected layer is not a text
     * design.
     */
    private val currentSettings: TextDesignLayerSettings?
        get() = layerSettings.selected as? TextDesignLayerSettings

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        listAdapter.data = uiConfig.textDesignList
        listAdapter.setOnItemClickListener(DataSourceListAdapter.OnItemClickListener<TextDesignItem> { onLayoutClick(it) })
        listView = panelView.findViewById<HorizontalListView>(R.id.optionList)?.also { it.adapter = listAdapter }
        quickListAdapter.data = uiConfig.quickOptionList
        quickListAdapter.setOnItemClickListener(DataSourceListAdapter.OnItemClickListener<OptionItem> { onQuickOptionClick(it) })
        quickOptionListView = panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.also { it.adapter = quickListAdapter }
        setSelection()
        // Run once on attach, so the undo, redo and to-front options are right before any change
        // notification arrives.
        onHistoryChanged(historyState)
        onLayerOrderChange()
    }

    protected open fun onLayoutClick(item: TextDesignItem) {
        // Without a selected text design a layout click does nothing, and no history step is
        // saved.
        val settings = currentSettings ?: return
        // The new layout is the TextDesign asset whose id equals the clicked item's id.
        settings.stickerConfig = assetConfig.requireAssetById(TextDesign::class.java, item.id)
        uiState.latestUsedLayoutId = item.id
        // A local step, so the tool's own undo and redo options can step back over a layout
        // change.
        saveLocalState()
    }

    protected open fun onQuickOptionClick(item: OptionItem) {
        // Read once for the whole click; ADD, UNDO and REDO work without a selected layer, while
        // the other options skip when it is null.
        val settings = currentSettings
        when (item.id) {
            OPTION_ADD -> {
                // The end state is saved before the selection is cleared, so the edits so far form
                // a finished step, and the text design tool then opens with no layer selected.
                saveEndState()
                layerSettings.selected = null
                stateHandler[UiStateMenu::class.java].openSubTool(TextDesignToolPanel.TOOL_ID)
            }
            OPTION_DELETE -> if (settings != null) {
                // Deleting ends the tool's step with saveEndState instead of a local step, because
                // the layer this panel edits is gone.
                layerSettings.removeLayer(settings)
                saveEndState()
            }
            OPTION_INVERT -> if (settings != null) {
                settings.isInverted = !settings.isInverted
                saveLocalState()
            }
            OPTION_TO_FRONT -> if (settings != null) {
                layerSettings.bringLayerToFront(settings)
                saveLocalState()
            }
            // Undo and redo move only through the local steps saved by this panel.
            OPTION_UNDO -> undoLocalState()
            OPTION_REDO -> redoLocalState()
        }
    }

    /** Shows the layout and the inversion of the selected text design. */
    open fun setSelection() {
        // With no selected text design the lists keep their previous selection.
        val settings = currentSettings ?: return
        // A text design locked by the licence has no layout: its getter throws, and none is selected.
        val layoutId = runCatching { settings.stickerConfig.id }.getOrNull()
        val inverted = settings.isInverted
        // The layer is read on the calling thread, and only the adapter and list updates are
        // posted to the main thread, where views must be changed.
        ThreadUtils.runOnMainThread {
            val selected = uiConfig.textDesignList.findById(layoutId)
            listAdapter.setSelection(selected)
            listView?.scrollItemToVisibleArea(selected)
            uiConfig.quickOptionList.forEach {
                if (it is TextDesignInvertOption) {
                    // Only the invert option shows state; its activation mirrors the layer's
                    // inversion, and invalidateItem redraws that single item.
                    it.setActivated(inverted)
                    quickListAdapter.invalidateItem(it)
                }
            }
        }
    }

    /** A double tap on the text design edits its text. */
    open fun onDoubleTapped() {
        // A double tap that arrives while the panel is not attached is ignored.
        if (isAttached) {
            // The end state is saved before the text editor opens, just as for OPTION_ADD.
            saveEndState()
            stateHandler[UiStateMenu::class.java].openSubTool(TextDesignToolPanel.TOOL_ID)
        }
    }

    open fun saveHistoryOnTouchEnd(menuState: UiStateMenu) {
        // Saves only while this panel is the current one, so touch ends that happen while another
        // panel is open add no step here.
        if (menuState.currentPanelData.panelClass == javaClass) saveLocalState()
    }

    open fun onHistoryChanged(historyState: HistoryState) {
        // As a main tool this tool's own steps are on history level 1.
        for (item in uiConfig.quickOptionList) {
            // Only toggle options can be enabled or disabled, so the other quick options are
            // skipped.
            if (item !is ToggleOption) continue
            when (item.id) {
                OPTION_UNDO -> item.setEnabled(historyState.hasUndoState(1))
                OPTION_REDO -> item.setEnabled(historyState.hasRedoState(1))
                else -> continue
            }
            // Reached only for the undo and redo items, so just those two are redrawn.
            quickListAdapter.invalidateItem(item)
        }
    }

    open fun onLayerOrderChange() {
        for (item in uiConfig.quickOptionList) {
            if (item is ToggleOption && item.id == OPTION_TO_FRONT) {
                // Disabled when the selected layer is already at the top, since bringing it to
                // front would change nothing.
                item.setEnabled(!layerSettings.isLayerAtTop(layerSettings.selected))
                quickListAdapter.invalidateItem(item)
            }
        }
    }

    /** The quick options belong to this tool alone; over a tool opened from here they are hidden. */
    open fun changeQuickOptionVisibility(menuState: UiStateMenu) {
        // An identity check: the list is visible only while this exact panel is the current tool,
        // and it becomes INVISIBLE rather than GONE.
        quickOptionListView?.visibility = if (menuState.currentTool === this) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Slides by the layout list's height, or only fades when that list was not found.
     */
    override fun createShowAnimator(panelView: View): Animator = slideInAnimator(panelView, listView?.height ?: 0)

    override fun createExitAnimator(panelView: View): Animator = slideOutAnimator(panelView, listView?.height ?: 0)

    /**
     * The adapters and listeners are kept between attaches, so there is nothing to release here.
     */
    override fun onDetached() {}

    companion object {
        const val TOOL_ID = "imgly_tool_text_design_options"
        private val LAYOUT = R.layout.imgly_panel_tool_text_design_option

        /** The ids of the quick options of [UiConfigTextDesign.quickOptionList]. */
        const val OPTION_INVERT = 0
        /**
         * onQuickOptionClick and the refresh methods dispatch on these values, so every id must be
         * distinct and equal to the id of its item in the quick option list.
         */
        const val OPTION_TO_FRONT = 1
        const val OPTION_DELETE = 2
        const val OPTION_UNDO = 3
        const val OPTION_REDO = 4
        const val OPTION_ADD = 5
    }
}
