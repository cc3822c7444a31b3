package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.frame.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel;
import ly.img.android.pesdk.ui.panels.FrameToolPanel;

/**
 * Frame ToolPanels
 */
final class InitUiFrame {
    // Registers the panels and titles when the class is initialized
    static {
        UiState.addPanel(new PanelData("imgly_tool_frame", FrameOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_frame", R.string.pesdk_frame_title_name));
        UiState.addPanel(new PanelData("imgly_tool_frame_replacement", FrameToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_frame_replacement", R.string.pesdk_frame_title_name));
    }

    /**
     * Empty on purpose: this module registers only through its static block.
     */
    static void init(SettingsHolderInterface modelHolder) {

    }

}
