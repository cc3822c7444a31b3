/*
 * Registers the text design fonts into the AssetConfig font map of the given holder, using the
 * same id-plus-path FontAsset pattern as the shared font set. Sixteen primary entries are added
 * first, then three ids that point at files already listed above. Ids and file names need not
 * match: several ids share one file, and one entry uses a file that the shared font set also
 * registers.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * All fonts for the text design.
 */
final class InitAssetsFontsTextDesign {
    /**
     * The shared font class declares the same prefix separately, so changing it here moves only
     * this class's entries.
     */
    private static final String fontAssetsFolder = "fonts/";

    static void init(SettingsHolderInterface modelHolder) {
        ConfigMap mapReference = modelHolder.getSettingsModel(AssetConfig.class).getAssetMap(FontAsset.class);
        mapReference.add(    new FontAsset("imgly_font_abril_fatface_regular", fontAssetsFolder + "imgly_font_abril_fatface_regular.ttf"));
        mapReference.add(    new FontAsset("imgly_font_amberlight", fontAssetsFolder + "imgly_font_amberlight.otf"));
        mapReference.add(    new FontAsset("imgly_font_handycheera_regular", fontAssetsFolder + "imgly_font_handycheera_regular.otf"));
        // The id names a different font than the file. This id, the next one and
        // imgly_font_wolesbro below all use imgly_font_wolesbro.otf, so three ids end up on one
        // file.
        mapReference.add(    new FontAsset("imgly_font_hello_sunshine", fontAssetsFolder + "imgly_font_wolesbro.otf"));
        mapReference.add(    new FontAsset("imgly_font_hello_sunshine_italic", fontAssetsFolder + "imgly_font_wolesbro.otf"));
        // Uses the permanent marker file that the shared font set registers under its own id.
        mapReference.add(    new FontAsset("imgly_font_hello_sunshine_marker", fontAssetsFolder + "imgly_font_permanent_marker.ttf"));
        mapReference.add(    new FontAsset("imgly_font_montserrat_light", fontAssetsFolder + "imgly_font_montserrat_light.otf"));
        mapReference.add(    new FontAsset("imgly_font_ostrich_sans_heavy", fontAssetsFolder + "imgly_font_ostrich_sans_heavy.otf"));
        mapReference.add(    new FontAsset("imgly_font_roboto_black", fontAssetsFolder + "imgly_font_roboto_black.ttf"));
        mapReference.add(    new FontAsset("imgly_font_roboto_light", fontAssetsFolder + "imgly_font_roboto_light.ttf"));
        mapReference.add(    new FontAsset("imgly_font_petit_formal_script", fontAssetsFolder + "imgly_font_petit_formal_script.ttf"));
        mapReference.add(    new FontAsset("imgly_font_rasa_500", fontAssetsFolder + "imgly_font_rasa_500.ttf"));
        mapReference.add(    new FontAsset("imgly_font_rasa_regular", fontAssetsFolder + "imgly_font_rasa_regular.ttf"));
        mapReference.add(    new FontAsset("imgly_font_sue_ellen_francisco", fontAssetsFolder + "imgly_font_sue_ellen_francisco.ttf"));
        mapReference.add(    new FontAsset("imgly_font_ultra", fontAssetsFolder + "imgly_font_ultra.ttf"));
        mapReference.add(    new FontAsset("imgly_font_wolesbro", fontAssetsFolder + "imgly_font_wolesbro.otf"));

        // ----------------  Backward compatibility aliases -----------------
        // Old font ids mapped onto the current font files
        mapReference.add(        new FontAsset("imgly_font_panton_black_caps", fontAssetsFolder + "imgly_font_roboto_black.ttf"));
        mapReference.add(        new FontAsset("imgly_font_panton_light_caps", fontAssetsFolder + "imgly_font_roboto_light.ttf"));
        mapReference.add(        new FontAsset("imgly_font_summer_font_light", fontAssetsFolder + "imgly_font_sue_ellen_francisco.ttf"));
        // ----------------  Backward compatibility aliases End  -------------------

    }

}
