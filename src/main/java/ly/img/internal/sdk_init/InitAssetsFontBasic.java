package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.font.basic.FontPackBasic;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * The basic font pack's assets.
 */
final class InitAssetsFontBasic {
    /**
     * Adds the fonts of the basic pack to the FontAsset map.
     */
    static void init(SettingsHolderInterface modelHolder) {
        AssetConfig assetConfig = modelHolder.getSettingsModel(AssetConfig.class);
        assetConfig.getAssetMap(FontAsset.class).addAll(FontPackBasic.getFontAssets());
    }

}
