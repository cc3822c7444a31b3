package ly.img.android.pesdk.assets.font.basic

import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * The default fonts of the text tool: two of this pack's own and some of the shared fonts (which
 * the shared font init adds to the asset config).
 */
object FontPackBasic {

    /** This pack's own font assets, to add to the asset config. */
    @JvmStatic
    fun getFontAssets(): List<FontAsset> = listOf(
        FontAsset("imgly_font_basic_serif", "fonts/imgly_font_basic_serif.ttf"),
        FontAsset("imgly_font_basic_mono", "fonts/imgly_font_basic_mono.ttf")
    )

    /** The font list of the text tool. */
    @JvmStatic
    fun getFontPack(): DataSourceIdItemList<FontItem> = DataSourceIdItemList<FontItem>().apply {
        add(FontItem("imgly_font_open_sans_bold", "Open Sans"))
        add(FontItem("imgly_font_permanent_marker", "Marker"))
        add(FontItem("imgly_font_roboto_light_italic", "Light Italic"))
        add(FontItem("imgly_font_bungee_inline", "Inline"))
        add(FontItem("imgly_font_basic_serif", "Serif"))
        add(FontItem("imgly_font_basic_mono", "Mono"))
    }
}
