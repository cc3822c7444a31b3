/*
 * Registers seven font assets and three extra ids into the font asset map held by the AssetConfig
 * settings model of the given holder. Each FontAsset pairs an id with a path built from the folder
 * prefix. The last three entries reuse file paths already registered under other ids, so one font
 * file can be reached by more than one id.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * All shared fonts init
 */
final class InitAssetsFontShared {
    /**
     * Prefix joined to each file name, e.g. "fonts/" + "imgly_font_campton_bold.otf" gives
     * "fonts/imgly_font_campton_bold.otf".
     */
    private static final String fontAssetsFolder = "fonts/";

    static void init(SettingsHolderInterface modelHolder) {
        // One map reference is fetched once and receives every add below, so all ten entries land
        // in the same font map of this holder.
        ConfigMap mapReference = modelHolder.getSettingsModel(AssetConfig.class).getAssetMap(FontAsset.class);
        mapReference.add(    new FontAsset("imgly_font_open_sans_bold", fontAssetsFolder + "imgly_font_open_sans_bold.ttf"));
        mapReference.add(    new FontAsset("imgly_font_bungee_inline", fontAssetsFolder + "imgly_font_bungee_inline.ttf"));
        mapReference.add(    new FontAsset("imgly_font_campton_bold", fontAssetsFolder + "imgly_font_campton_bold.otf"));
        mapReference.add(    new FontAsset("imgly_font_galano_grotesque_bold", fontAssetsFolder + "imgly_font_galano_grotesque_bold.otf"));
        mapReference.add(    new FontAsset("imgly_font_permanent_marker", fontAssetsFolder + "imgly_font_permanent_marker.ttf"));
        mapReference.add(    new FontAsset("imgly_font_roboto_black_italic", fontAssetsFolder + "imgly_font_roboto_black_italic.ttf"));
        mapReference.add(    new FontAsset("imgly_font_roboto_light_italic", fontAssetsFolder + "imgly_font_roboto_light_italic.ttf"));

        // ----------------  Backward compatibility aliases -----------------
        // Old font ids mapped onto the current font files
        mapReference.add(        new FontAsset("imgly_font_intro_inline", fontAssetsFolder + "imgly_font_bungee_inline.ttf"));
        // The id and the file name differ, and the path matches the one added for
        // imgly_font_roboto_black_italic above.
        mapReference.add(        new FontAsset("imgly_font_panton_black_italic_caps", fontAssetsFolder + "imgly_font_roboto_black_italic.ttf"));
        mapReference.add(        new FontAsset("imgly_font_panton_light_italic_caps", fontAssetsFolder + "imgly_font_roboto_light_italic.ttf"));
        // ----------------  Backward compatibility aliases End  -------------------

    }

}
