package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.TransformToolPanel;

/**
 * Transform ToolPanel
 */
final class InitUiTransform {
    // Registers the panels and titles when the class is initialized
    static {
        UiState.addPanel(new PanelData("imgly_tool_transform", TransformToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_transform", R.string.pesdk_transform_title_name));
    }

    /**
     * Empty on purpose: this module registers only through its static block.
     */
    static void init(SettingsHolderInterface modelHolder) {

    }

}
