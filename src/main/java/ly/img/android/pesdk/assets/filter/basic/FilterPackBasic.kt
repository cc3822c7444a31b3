package ly.img.android.pesdk.assets.filter.basic

import ly.img.android.pesdk.backend.model.config.DuotoneFilterAsset
import ly.img.android.pesdk.backend.model.config.FilterAsset
import ly.img.android.pesdk.ui.panels.item.FilterItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/** The default filters: none and a few duotones. */
object FilterPackBasic {

    /** The filter assets, to add to the asset config. */
    @JvmStatic
    fun getFilterAssets(): List<FilterAsset> = listOf(
        FilterAsset.NONE_FILTER,
        DuotoneFilterAsset("imgly_duotone_desert", 0xFFFFF7B0.toInt(), 0xFF5E3B2B.toInt()),
        DuotoneFilterAsset("imgly_duotone_peach", 0xFFFFD6C2.toInt(), 0xFF40195A.toInt()),
        DuotoneFilterAsset("imgly_duotone_clash", 0xFF62F5E9.toInt(), 0xFFE0184B.toInt()),
        DuotoneFilterAsset("imgly_duotone_plum", 0xFFEFC3F5.toInt(), 0xFF1E1B55.toInt())
    )

    /** The filter list of the filter tool, one item per asset of [getFilterAssets]. */
    @JvmStatic
    fun getFilterPack(): DataSourceIdItemList<FilterItem> = DataSourceIdItemList<FilterItem>().apply {
        add(FilterItem(FilterAsset.NONE_FILTER_ID, "None"))
        add(FilterItem("imgly_duotone_desert", "Desert"))
        add(FilterItem("imgly_duotone_peach", "Peach"))
        add(FilterItem("imgly_duotone_clash", "Clash"))
        add(FilterItem("imgly_duotone_plum", "Plum"))
    }
}
