package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * The frame backend's assets.
 */
final class InitBackendFrame {
    /**
     * Adds the 'no frame' asset that the frame settings start with.
     */
    static void init(SettingsHolderInterface modelHolder) {
        AssetConfig assetConfig = modelHolder.getSettingsModel(AssetConfig.class);
        assetConfig.getAssetMap(FrameAsset.class).add(FrameAsset.NONE_FRAME);
    }

}
