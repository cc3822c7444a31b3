package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem

/** Sets up the source of a sticker category that fetches its stickers (like a sticker service). */
interface StickerProvider {
    /** Applies its settings to [settingsList]; [category] is the built-in category of that id, if any. */
    fun applyOn(settingsList: SettingsList, category: AbstractIdItem?)
}
