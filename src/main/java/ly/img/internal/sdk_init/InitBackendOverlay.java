package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * The overlay backend's assets.
 */
final class InitBackendOverlay {
    /**
     * Adds the 'no overlay' asset that the overlay settings start with.
     */
    static void init(SettingsHolderInterface modelHolder) {
        AssetConfig assetConfig = modelHolder.getSettingsModel(AssetConfig.class);
        assetConfig.getAssetMap(OverlayAsset.class).add(OverlayAsset.NONE_BACKDROP);
    }

}
