package ly.img.android.sdk.config

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem.Companion.fillListSpacedByGroups
import ly.img.android.pesdk.ui.panels.item.ToggleOption

/** Configures the trim view of a single clip of a video composition. */
class ClipTrimClass(var canvasActions: Array<CanvasAction>? = null) {

    fun applyOn(settingsList: SettingsList) {
        try {
            if (settingsList.product != IMGLYProduct.VESDK) return
            val compositionConfig = settingsList.getSettingsModel(UiConfigComposition::class.java)
            // Same groups and ids (3 delete, 2 play/pause) as the default trim view options.
            canvasActions?.let {
                compositionConfig.quickOptionListTrimView.fillListSpacedByGroups(listOf(
                    listOf(QuickOptionItem(3, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_delete))
                        .takeIf { _ -> it.contains(CanvasAction.DELETE) }),
                    listOf(ToggleOption(2, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_play_pause_option))
                        .takeIf { _ -> it.contains(CanvasAction.PLAY_PAUSE) }),
                    listOf()
                ))
            }
        } catch (e: NoClassDefFoundError) {
            // Nothing to configure when the UI classes are not available.
        }
    }
}
