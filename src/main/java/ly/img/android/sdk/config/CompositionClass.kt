/*
 * Turns a VESDK composition configuration into UiConfigComposition and UiConfigVideoLibrary
 * settings. applyOn replaces the quick options when canvasActions is set. When categories is set,
 * it rebuilds videoClipLists with an optional add-clip entry first, then one category item per
 * category in array order. Last, it passes the settings list to clipTrim.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem.Companion.fillListSpacedByGroups
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.VideoClipAddItem
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem
import ly.img.android.pesdk.ui.panels.item.VideoClipItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Null fields leave their settings unchanged, and personalVideoClips only takes effect when
 * categories is set.
 */
class CompositionClass {
    var categories: Array<VideoClipCategory>? = null
    var personalVideoClips: Boolean = false
    var clipTrim: ClipTrimClass? = null
    var canvasActions: Array<CanvasAction>? = null

    /**
     * Applies this [CompositionClass] instance to the UI configuration stored in the
     * [SettingsList].
     *
     * @param settingsList The [SettingsList].
     */
    fun applyOn(settingsList: SettingsList) {
        try {
            // Returning here for other products also skips clipTrim.
            if (settingsList.product != IMGLYProduct.VESDK) return;

            val compositionConfig = settingsList.getSettingsModel(UiConfigComposition::class.java)

            // Only the middle group can hold an item: the play/pause toggle if PLAY_PAUSE is
            // listed, otherwise null. The first and last groups stay empty.
            canvasActions?.let {
                compositionConfig.quickOptionList.fillListSpacedByGroups(listOf(
                    listOf(),
                    listOf(ToggleOption(0, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_play_pause_option)).takeIf { _ -> it.contains(CanvasAction.PLAY_PAUSE) }),
                    listOf()
                ))
            }

            val clipConfig = settingsList.getSettingsModel(UiConfigVideoLibrary::class.java)

            val filterMap = DataSourceIdItemList<AbstractIdItem>()
            val filterItems = DataSourceIdItemList<AbstractIdItem>()

            // The clear runs only inside this block, so null categories keep the existing clip
            // lists.
            categories?.let { clipCategories ->
                clipConfig.videoClipLists.clear()

                // Because the lists were just cleared, the add item becomes the first entry, ahead
                // of every category.
                if(personalVideoClips) {
                    clipConfig.videoClipLists.add(VideoClipAddItem())
                }

                // A category without an identifier throws a RuntimeException that escapes the
                // handler below, so categories added before it stay and clipTrim is not applied.
                clipCategories.forEach { clipCategory ->
                    val id = clipCategory.identifier
                        ?: throw RuntimeException("Filter category must have an id")

                    // A category found by id is reused as it is, and its items are skipped.
                    filterMap.findById(id, true)?.let {
                        clipConfig.videoClipLists.add(it)
                        return@forEach
                    }

                    val array = clipCategory.items
                    if (array != null) {
                        val list = ArrayList<VideoClipItem>(array.size)
                        // A clip found in filterItems is cast to VideoClipItem; otherwise its
                        // native item is used. No asset is registered here.
                        array.forEach { filter ->
                            filterItems.findById(filter.identifier)?.let {
                                list.add(it as VideoClipItem)
                            }
                                ?: list.add(filter.nativeItem)
                        }
                        // Without a thumbnail URI the constructor without an icon is used, and a
                        // missing name becomes an empty string.
                        val icon = clipCategory.thumbnailURI?.uri?.let {
                            ImageSource.create(it)
                        }
                        clipConfig.videoClipLists.add(
                            if (icon != null) VideoClipCategoryItem(id, clipCategory.name ?: "", icon, list)
                            else VideoClipCategoryItem(id, clipCategory.name ?: "", list)
                        )
                    } else {
                        // A category with no items array is only logged and is left out of the
                        // clip lists.
                        Log.i("ConfigLoader", "Does not found filter category with id $id")
                    }
                }
            }

            // This runs even when categories is null, after any clip lists were rebuilt.
            clipTrim?.applyOn(settingsList)
        } catch (e: NoClassDefFoundError) {
            // Nothing to configure when the UI classes are not available.
        }
    }
}
