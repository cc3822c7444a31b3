package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.frame.basic.FramePackBasic;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * The basic frame pack's assets.
 */
final class InitAssetsFrameBasic {
    /**
     * Adds the frames of the basic pack to the FrameAsset map.
     */
    static void init(SettingsHolderInterface modelHolder) {
        AssetConfig assetConfig = modelHolder.getSettingsModel(AssetConfig.class);
        assetConfig.getAssetMap(FrameAsset.class).addAll(FramePackBasic.getFrameAssets());
    }

}
