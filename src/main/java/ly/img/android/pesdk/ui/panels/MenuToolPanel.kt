/*
 * Binds the configured tool list, whose clicks open a tool through UiStateMenu, and a quick option
 * bar built from UiConfigMainMenu. The panel works on history level 0, so its undo and redo and
 * the saved background removal step act on that level. The shown quick options are a filtered copy
 * of the configured ones, rebuilt when background removal becomes available or unavailable, and
 * onMenuChanged sets each toggle from history, playback, mute and background removal. Show and
 * exit animations fade the whole panel and slide it by its own height.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * The main menu, the ground tool of the editor: the configured tools, and quick options for
 * undo and redo of the whole edit, background removal and, in the video editor, play and mute.
 */
open class MenuToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    private val uiConfig = stateHandler[UiConfigMainMenu::class.java]
    private val menuState = stateHandler[UiStateMenu::class.java]

    /**
     * Found in onAttached and null if the layout lacks them, so every use goes through a safe
     * call.
     */
    private var toolListView: HorizontalListView? = null
    private var quickOptionListView: HorizontalListView? = null
    private val quickListAdapter = DataSourceListAdapter()
    /**
     * The list the quick option adapter shows; it is cleared and refilled in place by
     * updateQuickOptionList.
     */
    private val quickOptionList = ArrayList<OptionItem>()
    /**
     * Starts false, so background removal stays out of the bar until onBackgroundRemovalAvailable
     * is called.
     */
    private var isBackgroundRemovalAvailable = false

    override fun getLayoutResource() = LAYOUT

    /** The main menu's history is the base level that each tool saves its result to. */
    override fun getHistoryLevel() = 0

    /**
     * Only BackgroundRemovalSettings is listed, the one model whose toggle is followed by
     * saveLocalState.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(BackgroundRemovalSettings::class.java)

    /** Level 0 has no level below it; the states the menu changes are tracked on it directly. */
    override fun saveInitialState() {
        historyState.updateMissingStates(0, historySettings)
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // The tool list gets a new adapter on each attach; a click hands the tool item's id to
        // UiStateMenu.openMainTool.
        toolListView = panelView.findViewById<HorizontalListView>(R.id.optionList)?.also {
            it.adapter = DataSourceListAdapter().apply {
                data = uiConfig.toolList
                setOnItemClickListener(DataSourceListAdapter.OnItemClickListener<ToolItem> { item ->
                    menuState.openMainTool(item.id)
                })
            }
        }
        quickOptionListView = panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.also {
            // The listener is set and the list filtered before the adapter goes onto the view, so
            // the view first sees the filtered options.
            quickListAdapter.setOnItemClickListener(DataSourceListAdapter.OnItemClickListener<OptionItem> { item ->
                onQuickOptionClick(item)
            })
            updateQuickOptionList()
            it.adapter = quickListAdapter
        }
        // Runs once after binding so the toggles start from the current state.
        onMenuChanged()
    }

    protected open fun onQuickOptionClick(item: OptionItem) {
        when (item.id) {
            // Undo and redo act on this panel's own level, 0.
            OPTION_UNDO -> undoLocalState()
            OPTION_REDO -> redoLocalState()
            // A playing video is stopped, any other is started.
            OPTION_PLAY_PAUSE -> stateHandler[VideoState::class.java].let {
                if (it.isPlaying) it.stopVideo() else it.startVideo()
            }
            // Flips mute; like play, this is not saved as a history step.
            OPTION_MUTE -> stateHandler[TrimSettings::class.java].let { it.isMuted = !it.isMuted }
            OPTION_BACKGROUND_REMOVAL -> {
                // The toggle is saved as a history step at once, so it can be undone with the
                // menu's undo.
                stateHandler[BackgroundRemovalSettings::class.java].toggleRemoveBackground()
                saveLocalState()
            }
        }
    }

    /** The configured quick options, without background removal while the source doesn't support it. */
    private fun updateQuickOptionList() {
        quickOptionList.clear()
        // Example: with background removal unavailable and configured ids 0, 1 and 4, the bar
        // shows 0 and 1; every other id always passes.
        uiConfig.quickOptionsList.filterTo(quickOptionList) { it.id != OPTION_BACKGROUND_REMOVAL || isBackgroundRemovalAvailable }
        // Assigned again after the refill so the adapter takes up the new contents.
        quickListAdapter.data = quickOptionList
    }

    open fun onBackgroundRemovalAvailable() {
        isBackgroundRemovalAvailable = true
        updateQuickOptionList()
        // Only this path runs onMenuChanged, so the option that came back gets its toggle state;
        // the unavailable path removes it and needs none.
        onMenuChanged()
    }

    open fun onBackgroundRemovalUnavailable() {
        isBackgroundRemovalAvailable = false
        updateQuickOptionList()
    }

    /** Shows in the quick options what they would change now. */
    open fun onMenuChanged() {
        val history = historyState
        for (item in quickOptionList) {
            // Only toggle options carry a state; plain items are skipped and not redrawn.
            if (item !is ToggleOption) continue
            when (item.id) {
                // Undo and redo are enabled while level 0 has a step to undo or redo.
                OPTION_UNDO -> item.setEnabled(history.hasUndoState(0))
                OPTION_REDO -> item.setEnabled(history.hasRedoState(0))
                // Play is on while the video plays; mute is on while the sound is on, the inverse
                // of isMuted.
                OPTION_PLAY_PAUSE -> item.setEnabled(stateHandler[VideoState::class.java].isPlaying)
                OPTION_MUTE -> item.setEnabled(!stateHandler[TrimSettings::class.java].isMuted)
                OPTION_BACKGROUND_REMOVAL -> item.setEnabled(stateHandler[BackgroundRemovalSettings::class.java].removeBackground)
                else -> continue
            }
            // Reached only for the five known ids, each redrawn after its state is set.
            quickListAdapter.invalidateItem(item)
        }
    }

    /** The quick options belong to the menu alone; over an open tool they are hidden. */
    open fun changeQuickOptionVisibility(menuState: UiStateMenu) {
        // Compared by identity with the tool UiStateMenu has open, so the bar shows only while the
        // menu itself is the current tool.
        quickOptionListView?.visibility = if (menuState.currentTool === this) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Fades in while sliding up from one panel height below; the exit animator reverses both.
     */
    override fun createShowAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = ANIMATION_DURATION.toLong()
    }

    override fun createExitAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
            ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = ANIMATION_DURATION.toLong()
    }

    override fun onDetached() {}

    companion object {
        /**
         * The menu's tool id is the id UiStateMenu uses for its main tool.
         */
        const val TOOL_ID = UiStateMenu.MAIN_TOOL_ID
        private val LAYOUT = R.layout.imgly_panel_tool_main_menu

        /** The ids of the quick options of [UiConfigMainMenu.quickOptionsList]. */
        const val OPTION_UNDO = 0
        const val OPTION_REDO = 1
        const val OPTION_PLAY_PAUSE = 2
        const val OPTION_MUTE = 3
        const val OPTION_BACKGROUND_REMOVAL = 4
    }
}
