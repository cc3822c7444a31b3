/*
 * Keeps the editor's stack of open tool panels, with the ground tool (the main menu or
 * `singleToolId`) at index 0, and turns each stack change into events. `onBind` must run first: it
 * builds the `ToolStack` and pushes the ground panel, and the `current*` getters rely on that
 * entry. `openSubTool` pushes on top, `openMainTool` clears everything above the ground and pushes
 * one tool, `goBackwards` pops one, and `openMainMenu` pops back to the ground. Each change
 * dispatches `TOOL_STACK_CHANGED` followed by an enter or leave event.
 */
package ly.img.android.pesdk.ui.model.state

import android.util.Log
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

class UiStateMenu : ImglyState() {
    /**
     * Each name is prefixed with "UiStateMenu.", so these event strings differ from other states'
     * events that share the suffix.
     */
    object Event {
        private const val CLASS = "UiStateMenu"

        const val TOOL_STACK_CHANGED = "$CLASS.TOOL_STACK_CHANGED"
        const val ENTER_TOOL = "$CLASS.ENTER_TOOL"
        const val LEAVE_TOOL = "$CLASS.LEAVE_TOOL"

        const val ENTER_GROUND = "$CLASS.ENTER_GROUND"

        const val REFRESH_PANEL = "$CLASS.REFRESH_PANEL"

        const val ACCEPT_CLICKED = "$CLASS.ACCEPT_CLICKED"
        const val CANCEL_CLICKED = "$CLASS.CANCEL_CLICKED"
        const val CLOSE_CLICKED = "$CLASS.CLOSE_CLICKED"
        const val SAVE_CLICKED = "$CLASS.SAVE_CLICKED"

        const val CANCEL_AND_LEAVE = "$CLASS.CANCEL_AND_LEAVE"
        const val ACCEPT_AND_LEAVE = "$CLASS.ACCEPT_AND_LEAVE"
        const val LEAVE_AND_REVERT_TOOL = "$CLASS.LEAVE_AND_REVERT_TOOL"
    }

    companion object {
        const val MAIN_TOOL_ID = "imgly_tool_mainmenu"
    }

    /**
     * Set only in `onBind`; reading it earlier throws because it is `lateinit`.
     */
    lateinit var toolStack: ToolStack
        private set

    /**
     * If set, this tool is used as the ground tool instead of the main menu.
     */
    var singleToolId: String? = null

    /**
     * Lazy, so the state is looked up only on the first save or close click, after `stateHandler`
     * is bound.
     */
    private val progressState: ProgressState by lazy { stateHandler.getState() }

    /**
     * Set for the duration of `openMainMenu`, so a nested call during that pass, for example from
     * a listener or a `detach`, does nothing.
     */
    private var isInOpenMainMenuLoop = false

    /**
     * Reads the top entry; this throws if the stack is empty.
     */
    val currentTool: AbstractToolPanel
        get() = toolStack[toolStack.size - 1].toolPanel

    val currentPanelData: PanelData
        get() = toolStack[toolStack.size - 1].panelData

    val currentStackData: StackData
        get() = toolStack[toolStack.size - 1]

    val groundToolId: String
        get() = singleToolId ?: MAIN_TOOL_ID

    /**
     * Indicates if the `currentTool` is the ground tool
     *
     * @return true if only the ground tool is on the stack
     */
    fun isRootTool() = toolStack.size <= 1

    /**
     * After this runs, the stack holds only the ground panel, and listeners get
     * `TOOL_STACK_CHANGED` and then `ENTER_TOOL`.
     */
    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        // init the main settings if needed
        getStateModel("ly.img.android.pesdk.ui.model.state.UiConfigMainMenu")

        toolStack = ToolStack(stateHandler)
        // `!!` throws if no panel data is registered for the ground id.
        val mainPanelData = UiState.getPanelData(groundToolId)!!
        toolStack.add(mainPanelData)

        dispatchEvent(Event.TOOL_STACK_CHANGED)
        dispatchEvent(Event.ENTER_TOOL)
    }


    /**
     * For a stack [ground, A, B], passing B gives A. Passing the ground gives index -1, and an
     * absent panel gives -2; `getOrNull` turns both into null.
     */
    fun getParentStackData(toolPanel: AbstractToolPanel): StackData? =
        toolStack.getOrNull(toolStack.indexOfFirst { it.toolPanel == toolPanel } - 1)

    /**
     * Dispatches [Event.SAVE_CLICKED] unless an export is already running.
     */
    fun notifySaveClicked() {
        if (!progressState.isExportRunning()) {
            dispatchEvent(Event.SAVE_CLICKED)
        }
    }

    fun notifyCloseClicked() {
        if (!progressState.isExportRunning()) {
            dispatchEvent(Event.CLOSE_CLICKED)
        }

    }

    fun notifyAcceptClicked() = dispatchEvent(Event.ACCEPT_CLICKED)


    fun notifyCancelClicked() = dispatchEvent(Event.CANCEL_CLICKED)

    /**
     * Goes back in the stack and calls [AbstractToolPanel.detach] of the stack panel
     * @param revert Indicates if [AbstractToolPanel.revertChanges] of the panel will be called
     */
    fun goBackwards(revert: Boolean) {
        // Index 0 is never popped, so the ground tool always stays.
        if (toolStack.size > 1) {
            val stackData = currentStackData
            // A panel can refuse to leave; it is then told through `onDetachPrevented` and the
            // stack is unchanged.
            if (stackData.toolPanel.canDetach()) {
                // Dispatched while the leaving panel is still on top of the stack.
                dispatchEvent(if (revert) Event.CANCEL_AND_LEAVE else Event.ACCEPT_AND_LEAVE)

                // Order: remove from the stack, detach, revert only when asked, then `onDetach`.
                toolStack.remove(stackData)
                stackData.toolPanel.detach(revert)
                if (revert) stackData.toolPanel.revertChanges()
                stackData.toolPanel.onDetach()

                dispatchEvent(Event.TOOL_STACK_CHANGED)
                dispatchEvent(if (revert) Event.LEAVE_AND_REVERT_TOOL else Event.LEAVE_TOOL)

                if (toolStack.size == 1) {
                    dispatchEvent(Event.ENTER_GROUND)
                }
            } else {
                stackData.toolPanel.onDetachPrevented(revert)
            }
        }
    }

    /**
     * Detaches all tools above the ground tool.
     */
    fun openMainMenu() {
        if (toolStack.size > 1 && !isInOpenMainMenuLoop) {
            isInOpenMainMenuLoop = true

            var noToolRemoved = true
            // Runs from the top down to index 1, so index 0 is kept and `canDetach` is not
            // consulted.
            for (i in toolStack.size - 1 downTo 1) {
                noToolRemoved = false
                toolStack.removeLast().toolPanel.detach(false)
            }

            dispatchEvent(Event.TOOL_STACK_CHANGED)
            dispatchEvent(if (noToolRemoved) Event.ENTER_TOOL else Event.LEAVE_TOOL)
            dispatchEvent(Event.ENTER_GROUND)
            isInOpenMainMenuLoop = false
        }
    }

    /**
     * Opens the tool of the selected layer, or the main menu if no layer is selected.
     *
     * @param listSettings The interface containing the currently selected [AbsLayerSettings]
     */
    fun onLayerListSettingsChanged(listSettings: LayerListSettings) {
        val selected = listSettings.selected
        if (selected != null) {
            // A selected layer without a tool id changes nothing.
            selected.layerToolId?.let { openMainTool(it) }
        } else {
            openMainMenu()
        }
    }

    /**
     * Opens a tool by its id, or the main menu if no such tool exists.
     */
    fun openMainTool(toolId: String) {
        // Unknown ids fall back to the main menu.
        UiState.getPanelData(toolId)?.also {
            openMainTool(it)
        } ?: openMainMenu()
    }

    fun openSubTool(toolId: String) {
        UiState.getPanelData(toolId)?.also {
            openSubTool(it)
        } ?: openMainMenu()
    }

    fun openSubTool(newTool: PanelData) {
        // Opening the tool already on top only sends `REFRESH_PANEL`, so the same panel is never
        // stacked twice in a row.
        if (newTool != currentStackData.panelData) {
            toolStack.add(newTool)
            dispatchEvent(Event.TOOL_STACK_CHANGED)
            dispatchEvent(Event.ENTER_TOOL)
        } else {
            dispatchEvent(Event.REFRESH_PANEL)
        }
    }

    fun openMainTool(newTool: PanelData) {
        val stackData = currentStackData
        // If the top already holds this tool, it is refreshed in place. Example: for [ground, A,
        // B], opening C gives [ground, C].
        if (stackData.panelData != newTool) {
            var noToolRemoved = true
            // `noToolRemoved` stays true only when the stack held just the ground, so `ENTER_TOOL`
            // follows; otherwise `LEAVE_TOOL` is sent.
            for (i in toolStack.size - 1 downTo 1) {
                noToolRemoved = false
                toolStack.removeAt(i).toolPanel.detach(false)
            }
            toolStack.add(newTool)

            dispatchEvent(Event.TOOL_STACK_CHANGED)
            dispatchEvent(if (noToolRemoved) Event.ENTER_TOOL else Event.LEAVE_TOOL)
        } else {
            stackData.toolPanel.refresh()
        }
    }

    class ToolStack(private val stateHandler: StateHandler) : ArrayList<StackData>() {
        /**
         * Builds the panel from `panelData`. If none can be created, it logs, adds nothing and
         * returns false.
         */
        fun add(panelData: PanelData): Boolean {
            val panel = panelData.createPanel(stateHandler)
            if (panel != null) {
                return super.add(StackData(panelData, panel))
            } else {
                Log.e("IMGLY", "Panel class not found, you may not have included the package")
            }
            return false
        }
    }

    /**
     * Pairs the panel's data with the live panel instance built from it.
     */
    class StackData(@JvmField val panelData: PanelData, @JvmField val toolPanel: AbstractToolPanel)
}
