/*
 * Binds the shared color panel to the text color in the stickerConfig of the selected text layer,
 * which LayerListSettings supplies on each access. Without a selected text layer, getColor falls
 * back to the default text color of UiConfigText and setColor does nothing. The palette comes from
 * the same UiConfigText.
 */
package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * Chooses the text colour of the selected text layer from [UiConfigText.textColorList].
 */
class ColorOptionTextForegroundToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    private val layerSettings: LayerListSettings = stateHandler.getSettingsModel(LayerListSettings::class.java)
    private val uiConfigText: UiConfigText = stateHandler.getSettingsModel(UiConfigText::class.java)

    private val currentTextLayerSettings: TextLayerSettings?
        get() = layerSettings.selected as? TextLayerSettings

    /**
     * The history tracks LayerListSettings, the model that owns the text layer being recolored.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    /**
     * Example: with nothing selected, the safe calls give null and the configured default text
     * color is shown.
     */
    override fun getColor(): Int = currentTextLayerSettings?.stickerConfig?.color ?: uiConfigText.getDefaultTextColor()

    override fun setColor(color: Int) {
        // let runs only for a selected text layer, so neither the write nor the refresh happens
        // otherwise.
        currentTextLayerSettings?.let {
            it.stickerConfig.color = color
            // The config is changed in place, so the layer has to be told about it.
            it.refreshConfig()
        }
    }

    override fun getColorList(): ArrayList<ColorItem> = uiConfigText.textColorList

    companion object {
        const val TOOL_ID = "imgly_tool_text_foreground_color"
    }
}
