/*
 * Registers the video editor's trim, composition, library and audio panels with UiState, each next
 * to its title, in a static initializer. The JVM runs that block once, when the class is first
 * initialized, for example on the first call to init. Each panel and its title are keyed by the
 * panel class's own TOOL_ID constant, so the two ids cannot drift apart. EditorLauncher's
 * startEditor reads these titles back through UiState.getTitle to label the menu items it builds.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.AudioGalleryToolPanel;
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel;
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel;
import ly.img.android.pesdk.ui.panels.VideoCompositionTrimToolPanel;
import ly.img.android.pesdk.ui.panels.VideoLibraryToolPanel;
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel;

/**
 * Core ToolPanels: the video editor's tools, which have no init class of their own.
 */
final class InitUiCore {
    // Registers the panels and titles when the class is initialized
    static {
        UiState.addPanel(new PanelData(VideoTrimToolPanel.TOOL_ID, VideoTrimToolPanel.class));
        UiState.addTitle(new TitleData(VideoTrimToolPanel.TOOL_ID, R.string.vesdk_video_trim_title_name));
        UiState.addPanel(new PanelData(VideoCompositionToolPanel.TOOL_ID, VideoCompositionToolPanel.class));
        UiState.addTitle(new TitleData(VideoCompositionToolPanel.TOOL_ID, R.string.vesdk_video_composition_title_name));
        UiState.addPanel(new PanelData(VideoCompositionTrimToolPanel.TOOL_ID, VideoCompositionTrimToolPanel.class));
        // The composition trim panel reuses the plain trim title string, so both trim panels show
        // the same heading.
        UiState.addTitle(new TitleData(VideoCompositionTrimToolPanel.TOOL_ID, R.string.vesdk_video_trim_title_name));
        UiState.addPanel(new PanelData(VideoLibraryToolPanel.TOOL_ID, VideoLibraryToolPanel.class));
        UiState.addTitle(new TitleData(VideoLibraryToolPanel.TOOL_ID, R.string.vesdk_video_library_title_name));
        UiState.addPanel(new PanelData(AudioGalleryToolPanel.TOOL_ID, AudioGalleryToolPanel.class));
        UiState.addTitle(new TitleData(AudioGalleryToolPanel.TOOL_ID, R.string.vesdk_audio_composition_title_name));
        // The audio options panel shares the audio gallery's title resource, so both audio panels
        // carry one heading.
        UiState.addPanel(new PanelData(AudioOverlayOptionsToolPanel.TOOL_ID, AudioOverlayOptionsToolPanel.class));
        UiState.addTitle(new TitleData(AudioOverlayOptionsToolPanel.TOOL_ID, R.string.vesdk_audio_composition_title_name));
    }

    /**
     * Empty on purpose: this module registers only through its static block.
     */
    static void init(SettingsHolderInterface modelHolder) {

    }

}
