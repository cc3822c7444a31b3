/*
 * Adds the two text design tool panels and their title strings to the static UiState registry when
 * the class is first initialized. The init method does no work of its own.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.TextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignToolPanel;
import ly.img.android.pesdk.ui.text_design.R;

/**
 * Text ToolPanel
 */
final class InitUiTextDesign {
    // Registers the panels and titles when the class is initialized
    static {
        // Each panel and its title are added under the same id string.
        UiState.addPanel(new PanelData("imgly_tool_text_design_options", TextDesignOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design_options", R.string.pesdk_textDesign_title_options));
        UiState.addPanel(new PanelData("imgly_tool_text_design", TextDesignToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design", R.string.pesdk_textDesign_title_input));

    }

    /**
     * Calling this empty static method still initializes the class, so the static block has run
     * before it returns.
     */
    static void init(SettingsHolderInterface modelHolder) {

    }

}
