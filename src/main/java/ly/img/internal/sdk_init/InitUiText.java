/*
 * Registers the five text tool panels with UiState in a static initializer, which runs once when
 * the class is first initialized. Each panel id string is paired with the same text title
 * resource, and startEditor's UiState.getTitle lookup resolves that title for the id.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.ColorOptionTextBackgroundToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionTextForegroundToolPanel;
import ly.img.android.pesdk.ui.panels.TextFontOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextToolPanel;
import ly.img.android.pesdk.ui.text.R;

/**
 * Text ToolPanels
 */
final class InitUiText {
    // Registers the panels and titles when the class is initialized
    static {
        // The id literal appears twice, once for addPanel and once for addTitle. When renaming a
        // tool, change both in step.
        UiState.addPanel(new PanelData("imgly_tool_text", TextToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text", R.string.pesdk_text_title_name));
        UiState.addPanel(new PanelData("imgly_tool_text_options", TextOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_options", R.string.pesdk_text_title_name));
        UiState.addPanel(new PanelData("imgly_tool_text_font", TextFontOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_font", R.string.pesdk_text_title_name));
        // The foreground and background colors use separate panel classes, but both take the text
        // title, so the heading does not change between them.
        UiState.addPanel(new PanelData("imgly_tool_text_foreground_color", ColorOptionTextForegroundToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_foreground_color", R.string.pesdk_text_title_name));
        UiState.addPanel(new PanelData("imgly_tool_text_background_color", ColorOptionTextBackgroundToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_background_color", R.string.pesdk_text_title_name));
    }

    /**
     * Empty on purpose: this module registers only through its static block.
     */
    static void init(SettingsHolderInterface modelHolder) {

    }

}
