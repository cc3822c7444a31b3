/*
 * Registers the main menu panel and its title with UiState when the object is first initialized,
 * then fills a settings holder's filter, font, frame, overlay and sticker configs from the basic
 * asset packs. Because init is a static member of the object, the first call runs the init block
 * before any pack is applied. Each pack sits in its own try block, so one failing pack leaves the
 * rest applied.
 */
package ly.img.internal.sdk_init

import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.assets.font.basic.FontPackBasic
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.model.data.TitleData
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.panels.MenuToolPanel
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

object InitUiAll {

    /**
     * Runs once per class load. The panel and the title are registered under the same id string.
     */
    init {
        /**
         * This adds the MainMenu to PESDK
         */
        UiState.addPanel(PanelData("imgly_tool_mainmenu", MenuToolPanel::class.java))
        UiState.addTitle(
            TitleData(
                "imgly_tool_mainmenu",
                R.string.pesdk_editor_title_name
            )
        )
    }

    // Each asset pack is optional; a missing pack is skipped.
    @JvmStatic
    fun init(stateHandler: SettingsHolderInterface) {
        try {
            // The assignment replaces any filter list already set on UiConfigFilter rather than
            // adding to it.
            stateHandler[UiConfigFilter::class]
                .filterList = FilterPackBasic.getFilterPack()
        } catch (e: NoClassDefFoundError) {}

        try {
            stateHandler[UiConfigText::class].setFontList(FontPackBasic.getFontPack())
        } catch (e: NoClassDefFoundError) {}

        try {
            stateHandler[UiConfigFrame::class].setFrameList(FramePackBasic.getFramePack())
        } catch (e: NoClassDefFoundError) {}


        try {
            stateHandler[UiConfigOverlay::class].overlayList = OverlayPackBasic.getOverlayPack()
        } catch (e: NoClassDefFoundError) {}

        try {
            // Only this block nests its try blocks. If the emoticons pack fails to load, the
            // shapes category is still added. The outer catch covers an error from the sticker
            // config lookup itself.
            stateHandler[UiConfigSticker::class].stickerLists.apply {
                try {
                    add(
                        StickerPackEmoticons.getStickerCategory()
                    )
                } catch (e: NoClassDefFoundError) {}
                try {
                    add(
                        StickerPackShapes.getStickerCategory()
                    )
                } catch (e: NoClassDefFoundError) {}
            }
        } catch (e: NoClassDefFoundError) {}
    }
}
