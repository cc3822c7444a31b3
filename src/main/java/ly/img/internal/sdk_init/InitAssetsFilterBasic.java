package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic;
import ly.img.android.pesdk.backend.model.config.FilterAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * The basic filter pack's assets.
 */
final class InitAssetsFilterBasic {
    /**
     * Adds the filters of the basic pack to the FilterAsset map.
     */
    static void init(SettingsHolderInterface modelHolder) {
        AssetConfig assetConfig = modelHolder.getSettingsModel(AssetConfig.class);
        assetConfig.getAssetMap(FilterAsset.class).addAll(FilterPackBasic.getFilterAssets());
    }

}
