/*
 * Binds the shared color panel to the selected layer in LayerListSettings: getColor and setColor
 * reach the layer's solid color, and act only while that layer is an image sticker.
 * ColorOptionToolPanel does the list and selection handling, and this class supplies the current
 * color, the writer and the palette.
 */
package ly.img.android.pesdk.ui.panels

import android.graphics.Color
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * Chooses the tint (solid) colour of the selected image sticker from
 * [UiConfigSticker.stickerColorList].
 */
class ColorOptionStickerTintToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    private val layerSettings: LayerListSettings = stateHandler.getSettingsModel(LayerListSettings::class.java)
    private val uiConfig: UiConfigSticker = stateHandler.getStateModel(UiConfigSticker::class.java)

    /**
     * Read again on each access, so a new selection takes effect without rebuilding the panel; no
     * selection or any other layer type gives null.
     */
    private val currentImageStickerSettings: ImageStickerLayerSettings?
        get() = layerSettings.selected as? ImageStickerLayerSettings

    /**
     * The history tracks LayerListSettings, the model that owns the sticker layer being recolored.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    // White without a selected sticker, as in StickerOptionToolPanel.tintColor.
    override fun getColor(): Int = currentImageStickerSettings?.solidColor ?: Color.WHITE

    override fun setColor(color: Int) {
        // Without a selected image sticker this call does nothing.
        currentImageStickerSettings?.solidColor = color
    }

    override fun getColorList(): ArrayList<ColorItem> = uiConfig.stickerColorList

    companion object {
        const val TOOL_ID = "imgly_tool_sticker_tint_color"
    }
}
