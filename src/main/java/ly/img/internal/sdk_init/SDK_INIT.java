package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * To initialise a sub sdk an instance of a SettingsModel needs to be passed in.
 */
public class SDK_INIT {
    /**
     * Calls the init method of every sub sdk module's init class.
     *
     * @param model The Settingsmodel to register the configs and states
     */
    public static void init(Object model) {
        // Throws ClassCastException if model does not implement SettingsHolderInterface.
        SettingsHolderInterface modelHolder = (SettingsHolderInterface) model;
        // Runs every module in a fixed order. Font registrations happen in this sequence, and the
        // text design fonts come before the shared fonts.
        InitAssetsFrameBasic.init(modelHolder);
        InitUiFrame.init(modelHolder);
        InitUiFilter.init(modelHolder);
        InitUiTextDesign.init(modelHolder);
        InitUiSticker.init(modelHolder);
        InitAssetsFilterBasic.init(modelHolder);
        InitUiFocus.init(modelHolder);
        InitUiOverlay.init(modelHolder);
        InitUiAdjustments.init(modelHolder);
        InitAssetsFontBasic.init(modelHolder);
        InitUiTransform.init(modelHolder);
        InitBackendTextDesign.init(modelHolder);
        // These two font inits fill the same FontAsset map, one after the other.
        InitAssetsFontsTextDesign.init(modelHolder);
        InitAssetsFontShared.init(modelHolder);
        InitUiText.init(modelHolder);
        InitUiBrush.init(modelHolder);
        InitBackendFrame.init(modelHolder);
        InitUiAll.init(modelHolder);
        InitUiCore.init(modelHolder);
        InitUiSpriteDuration.init(modelHolder);
        InitBackendOverlay.init(modelHolder);

    }



}
