package ly.img.android.pesdk.ui.model.data

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/**
 * A tool panel that the editor can open, under its tool id.
 */
class PanelData(val id: String, @JvmField val panelClass: Class<out AbstractToolPanel>) {

    /** A new panel for the state handler, or null if the panel's module is not on the class path. */
    fun createPanel(stateHandler: StateHandler): AbstractToolPanel? = try {
        panelClass.getConstructor(StateHandler::class.java).newInstance(stateHandler)
    } catch (e: NoClassDefFoundError) {
        null
    }

    override fun equals(other: Any?) = other is PanelData && other.id == id && other.panelClass == panelClass

    override fun hashCode() = id.hashCode()

    override fun toString() = "PanelData($id, ${panelClass.name})"
}
