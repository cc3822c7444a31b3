/*
 * Triggers class initialization of each Init class by name, so their static blocks run without a
 * settings holder. The order matches the init calls in SDK_INIT.
 */
package ly.img.internal.sdk_init;

/**
 * Initialise all States or Configurations in the different submodules.
 */
public class SDK_INIT_UI_STATE {

    /**
     * Forces the class initialization of all Init.. classes,
     * which runs their static registrations.
     */
    public static void init() {
        forceInit(InitAssetsFrameBasic.class);
        forceInit(InitUiFrame.class);
        forceInit(InitUiFilter.class);
        forceInit(InitUiTextDesign.class);
        forceInit(InitUiSticker.class);
        forceInit(InitAssetsFilterBasic.class);
        forceInit(InitUiFocus.class);
        forceInit(InitUiOverlay.class);
        forceInit(InitUiAdjustments.class);
        forceInit(InitAssetsFontBasic.class);
        forceInit(InitUiTransform.class);
        forceInit(InitBackendTextDesign.class);
        forceInit(InitAssetsFontsTextDesign.class);
        forceInit(InitAssetsFontShared.class);
        forceInit(InitUiText.class);
        forceInit(InitUiBrush.class);
        forceInit(InitBackendFrame.class);
        forceInit(InitUiAll.class);
        forceInit(InitUiCore.class);
        forceInit(InitUiSpriteDuration.class);
        forceInit(InitBackendOverlay.class);

    }


    /**
     * A missing class is silently skipped, so the remaining classes are still initialized.
     */
    private static <T> void forceInit(final Class<T> clazz) {
        try {
            // The class literal alone does not initialize a class, but forName with initialize set
            // to true does. It does so only once per class, so repeated calls to init rerun no
            // static block.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Ignored: nothing to initialize
        }
    }

}
