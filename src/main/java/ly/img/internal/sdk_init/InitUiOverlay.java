package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.OverlayToolPanel;

/**
 * Overlay ToolPanel
 */
final class InitUiOverlay {
    // Registers the panels and titles when the class is initialized
    static {
        UiState.addPanel(new PanelData("imgly_tool_overlay", OverlayToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_overlay", R.string.pesdk_overlay_title_name));
    }

    /**
     * Adds the assets of the overlay pack that InitUiAll lists to the OverlayAsset map.
     */
    static void init(SettingsHolderInterface modelHolder) {
        modelHolder.getSettingsModel(AssetConfig.class).getAssetMap(OverlayAsset.class).addAll(OverlayPackBasic.getOverlayAssets());
    }

}
