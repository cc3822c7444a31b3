package ly.img.android.pesdk.ui.model.state

import java.util.concurrent.ConcurrentHashMap
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.model.data.TitleData
import ly.img.android.sdk.IMGLYEventAccessors

/**
 * The tool panels and titles of the editor UI by tool id. The modules' Init classes register
 * theirs when they are initialized; the menu state and the title bar look them up.
 */
object UiState {
    private val panels = ConcurrentHashMap<String, PanelData>()
    private val titles = ConcurrentHashMap<String, TitleData>()

    /** Registers a panel under its id; a later registration of the same id replaces it. */
    @JvmStatic
    fun addPanel(panelData: PanelData) {
        panels[panelData.id] = panelData
    }

    @JvmStatic
    fun addTitle(titleData: TitleData) {
        titles[titleData.id] = titleData
    }

    /** Runs the modules' static registrations once, also when no settings list was made here. */
    private val registered by lazy { IMGLYEventAccessors.initUiStatePanels() }

    /** The panel of the tool [id], or null if no module registered it. */
    @JvmStatic
    fun getPanelData(id: String): PanelData? = registered.let { panels[id] }

    @JvmStatic
    fun getTitle(id: String): TitleData? = registered.let { titles[id] }
}
