package ly.img.internal.sdk_init;

import java.util.Arrays;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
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
     * Adds the crop aspects that the transform tool offers: free crop and three fixed aspects.
     */
    static void init(SettingsHolderInterface modelHolder) {
        modelHolder.getSettingsModel(AssetConfig.class).getAssetMap(CropAspectAsset.class).addAll(Arrays.asList(
            CropAspectAsset.FREE_CROP, new CropAspectAsset("imgly_crop_1_1", 1, 1),
            new CropAspectAsset("imgly_crop_4_3", 4, 3), new CropAspectAsset("imgly_crop_16_9", 16, 9)));
    }

}
