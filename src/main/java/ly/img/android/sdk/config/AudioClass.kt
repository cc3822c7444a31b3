/*
 * Turns a VESDK audio configuration into the editor's UiConfigAudio settings. applyOn first
 * replaces the quick options when canvasActions is set. Then, when categories is set, it rebuilds
 * audioTrackLists with one category item per category in array order, adding each clip's asset to
 * the asset config along the way.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem.Companion.fillListSpacedByGroups
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * A null field leaves its matching UI list unchanged.
 */
class AudioClass {
    var categories: Array<AudioClipCategory>? = null
    var canvasActions: Array<CanvasAction>? = null

    /**
     * Applies this [AudioClass] instance to the UI configuration stored in the
     * [SettingsList].
     *
     * @param settingsList The [SettingsList].
     */
    fun applyOn(settingsList: SettingsList) {
        try {
            if (settingsList.product != IMGLYProduct.VESDK) return;

            val audioConfig = settingsList.getSettingsModel(UiConfigAudio::class.java)

            // takeIf yields an option only if its action is listed: canvasActions = [DELETE] puts
            // the delete item in the first group and null in the second, and an empty array puts
            // null in both.
            canvasActions?.let {
                audioConfig.quickOptionList.fillListSpacedByGroups(listOf(
                    listOf(QuickOptionItem(1, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_delete)).takeIf { _ -> it.contains(CanvasAction.DELETE) }),
                    listOf(ToggleOption(0, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_play_pause_option)).takeIf { _ -> it.contains(CanvasAction.PLAY_PAUSE) }),
                    listOf()
                ))
            }

            val audioMap = DataSourceIdItemList<AbstractIdItem>()
            val clipItems = DataSourceIdItemList<AbstractIdItem>()
            // Returning before the clear keeps any existing track lists when no categories are
            // set.
            val clipCategories = categories ?: return
            val assetConfig = settingsList.config
            audioConfig.audioTrackLists.clear()

            // A category without an identifier throws a RuntimeException that the
            // NoClassDefFoundError handler does not catch, so it reaches the caller after earlier
            // categories were already added.
            clipCategories.forEach { clipCategory ->
                val id = clipCategory.identifier
                    ?: throw RuntimeException("Filter category must have an id")

                // A category found by id is added as it is, and its items are not processed.
                audioMap.findById(id, true)?.let {
                    audioConfig.audioTrackLists.add(it)
                    return@forEach
                }

                val array = clipCategory.items
                if (array != null) {
                    val list = ArrayList<AudioTrackItem>(array.size)
                    // For a clip not found in clipItems, its asset is added to the asset config
                    // before its native item goes into the list.
                    array.forEach loop@{ clip ->
                        val item = clipItems.findById(clip.identifier) as AudioTrackItem? ?: run {
                            assetConfig.addAsset(true, clip.nativeAsset)
                            clip.nativeItem
                        }
                        list.add(item)
                    }
                    // Without a thumbnail URI the constructor without an icon is used, and a
                    // missing name becomes an empty string.
                    val icon = clipCategory.thumbnailURI?.uri?.let {
                        ImageSource.create(it)
                    }
                    audioConfig.audioTrackLists.add(
                        if (icon != null) AudioTrackCategoryItem(id, clipCategory.name ?: "", icon, list)
                        else AudioTrackCategoryItem(id, clipCategory.name ?: "", list)
                    )
                } else {
                    // A category with no items array is only logged and is left out of the track
                    // lists.
                    Log.i("ConfigLoader", "Does not found filter category with id $id")
                }


            }
        } catch (e: NoClassDefFoundError) {
            // Nothing to configure when the UI classes are not available.
        }
    }
}
