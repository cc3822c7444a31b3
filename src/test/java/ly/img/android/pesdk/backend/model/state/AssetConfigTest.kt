/*
 * Checks, on a PESDK SettingsList, that each entry listed by the filter, frame, overlay, font,
 * text design and sticker tools resolves to data in the config's asset map of its type. It then
 * checks that a chosen filter keeps its id after the whole SettingsList goes through a Parcel and
 * back. The restored config must also resolve that id by itself.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.config.FilterAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.kotlin_extension.requireAssetById
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetConfigTest {

  @Test
  fun theToolsListedEntriesAreFoundByIdAndAChosenOneKeepsItsIdThroughAParcel() {
    IMGLY.initSDK(RuntimeEnvironment.getApplication())
    val settingsList = SettingsList(IMGLYProduct.PESDK)
    val config = settingsList.config
    // Each pair holds a tool's listed items and the asset class whose map they are looked up in;
    // stickers sit inside categories, so only StickerCategoryItem entries are flattened into their
    // sticker lists.
    listOf(
      settingsList.getSettingsModel(UiConfigFilter::class.java).filterList to FilterAsset::class.java,
      settingsList.getSettingsModel(UiConfigFrame::class.java).frameList to FrameAsset::class.java,
      settingsList.getSettingsModel(UiConfigOverlay::class.java).overlayList to OverlayAsset::class.java,
      settingsList.getSettingsModel(UiConfigText::class.java).fontList to FontAsset::class.java,
      settingsList.getSettingsModel(UiConfigTextDesign::class.java).textDesignList to TextDesign::class.java,
      settingsList.getSettingsModel(UiConfigSticker::class.java).stickerLists.filterIsInstance<StickerCategoryItem>().flatMap { it.stickerList } to ImageStickerAsset::class.java
    ).forEach { (items, type) ->
      assertTrue(items.isNotEmpty())
      // getData looks the item's id up in the given map; a null fails with the asset type and id
      // named in the message.
      items.forEach { assertNotNull("${type.simpleName} ${it.id}", it.getData(config.getAssetMap(type))) }
    }
    // The last listed filter is the one set on FilterSettings before parceling.
    val chosen = settingsList.getSettingsModel(UiConfigFilter::class.java).filterList.last().getData(config.getAssetMap(FilterAsset::class.java))
    settingsList.getSettingsModel(FilterSettings::class.java).filter = chosen

    val parcel = Parcel.obtain()
    // writeParcelable writes the class name before the list's contents, and setDataPosition(0)
    // rewinds so the read starts where the write did.
    parcel.writeParcelable(settingsList, 0)
    parcel.setDataPosition(0)
    // The SettingsList class loader is passed so the parceled class and its models can be found
    // when reading.
    val restored = parcel.readParcelable<SettingsList>(SettingsList::class.java.classLoader)!!
    parcel.recycle()

    val filter = restored.getSettingsModel(FilterSettings::class.java).filter
    assertEquals(chosen.id, filter.id)
    // The restored config finds the same id by itself, so the restored list doesn't rely on the
    // original's asset maps.
    assertEquals(filter.id, restored.config.requireAssetById(FilterAsset::class, filter.id).id)
  }
}
