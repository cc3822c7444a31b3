/*
 * Sets up the sticker tool in two steps. The static block, which runs once at class
 * initialization, registers four sticker panels with UiState. All four are paired with the same
 * sticker title. Later, init adds the assets of the emoticons and shapes packs to the
 * ImageStickerAsset map of the holder's AssetConfig.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons;
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.ColorOptionStickerInkToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionStickerTintToolPanel;
import ly.img.android.pesdk.ui.panels.StickerOptionToolPanel;
import ly.img.android.pesdk.ui.panels.StickerToolPanel;
import ly.img.android.pesdk.ui.sticker.R;

/**
 * Sticker ToolPanels
 */
final class InitUiSticker {
    // Registers the panels and titles when the class is initialized
    static {
        // The selection, options, ink and tint panels all use the sticker title resource, so the
        // heading stays the same while moving between them.
        UiState.addPanel(new PanelData("imgly_tool_sticker_selection", StickerToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_sticker_selection", R.string.pesdk_sticker_title_name));
        UiState.addPanel(new PanelData("imgly_tool_sticker_options", StickerOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_sticker_options", R.string.pesdk_sticker_title_name));
        UiState.addPanel(new PanelData("imgly_tool_sticker_ink_color", ColorOptionStickerInkToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_sticker_ink_color", R.string.pesdk_sticker_title_name));
        UiState.addPanel(new PanelData("imgly_tool_sticker_tint_color", ColorOptionStickerTintToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_sticker_tint_color", R.string.pesdk_sticker_title_name));
    }

    /**
     * Adds the assets of the sticker packs that InitUiAll lists to the ImageStickerAsset map; a
     * missing pack is skipped.
     */
    static void init(SettingsHolderInterface modelHolder) {
        // The map is fetched once and reused for both packs.
        ConfigMap<ImageStickerAsset> stickerAssets = modelHolder.getSettingsModel(AssetConfig.class).getAssetMap(ImageStickerAsset.class);
        // Each pack has its own try block. If a pack class cannot be loaded at runtime, a
        // NoClassDefFoundError is thrown and swallowed for that pack only, so the other pack is
        // still added.
        try {
            stickerAssets.addAll(StickerPackEmoticons.getStickerAssets());
        } catch (NoClassDefFoundError ignored) {}
        try {
            // The shapes pack is added after the emoticons pack, so its assets come second in the
            // map's insertion order.
            stickerAssets.addAll(StickerPackShapes.getStickerAssets());
        } catch (NoClassDefFoundError ignored) {}
    }

}
