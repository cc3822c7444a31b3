/*
 * On attach it fills a horizontal list with the configured filter items, selects the item whose id
 * matches the current filter and sets up a 0 to 1 intensity slider. A click resolves the item to a
 * filter asset through the asset map of AssetConfig and writes it into FilterSettings, and each
 * slider move writes the intensity straight into FilterSettings. The slider's visibility is
 * checked again after attach and after every click. The panel's undo history covers FilterSettings
 * only.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.config.FilterAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.panels.item.FilterItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider

/**
 * The filter tool: the configured filters, and a slider for the intensity of the chosen one.
 */
open class FilterToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<FilterItem>, SeekSlider.OnSeekBarChangeListener {

    private val filterSettings = stateHandler[FilterSettings::class.java]
    private val uiConfig = stateHandler[UiConfigFilter::class.java]
    private val assetConfig = stateHandler[AssetConfig::class.java]

    /**
     * Both views are found in onAttached and stay null if the layout lacks them, so every use goes
     * through a safe call.
     */
    private var listView: HorizontalListView? = null
    private var seekBar: SeekSlider? = null
    /**
     * One adapter for the panel's lifetime; onAttached gives it its data, listener and selection.
     */
    private val listAdapter = DataSourceListAdapter()

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(FilterSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        seekBar = panelView.findViewById<SeekSlider>(R.id.seekBar)?.apply {
            min = 0f
            max = 1f
            value = filterSettings.intensity
            setOnSeekBarChangeListener(this@FilterToolPanel)
        }
        listAdapter.data = uiConfig.filterList
        listAdapter.onItemClickListener = this
        // The selection follows the filter already in FilterSettings, so reopening the tool shows
        // the earlier choice selected and scrolled into view.
        val selected = uiConfig.filterList.findById(filterSettings.filter.id)
        listAdapter.setSelection(selected)
        listView = panelView.findViewById<HorizontalListView>(R.id.optionList)?.also {
            it.adapter = listAdapter
            it.scrollItemToVisibleArea(selected)
        }
        updateSeekBarVisibility()
    }

    override fun onItemClick(item: FilterItem) {
        // When getData gives null, the none filter is set instead, so FilterSettings never gets
        // null and the slider is then hidden.
        filterSettings.filter = item.getData(assetConfig.getAssetMap(FilterAsset::class.java)) ?: FilterAsset.NONE_FILTER
        listAdapter.setSelection(item)
        updateSeekBarVisibility()
    }

    /** The intensity is only offered for a filter that changes the image. */
    private fun updateSeekBarVisibility() {
        // INVISIBLE rather than GONE keeps the slider's space in the layout.
        seekBar?.visibility = if (filterSettings.filter.isNoneFilter) View.INVISIBLE else View.VISIBLE
    }

    override fun onOnSeekBarValueChange(seekSlider: SeekSlider, value: Float) {
        filterSettings.intensity = value
    }

    override fun onOnSeekBarThumbLeaved(seekSlider: SeekSlider, value: Float) {}

    /**
     * The slide distance is the list's height, or 0 while there is no list view.
     */
    override fun createShowAnimator(panelView: View): Animator = slideInAnimator(panelView, listView?.height ?: 0)

    override fun createExitAnimator(panelView: View): Animator = slideOutAnimator(panelView, listView?.height ?: 0)

    override fun onDetached() {}

    companion object {
        const val TOOL_ID = "imgly_tool_filter"
        private val LAYOUT = R.layout.imgly_panel_tool_filter
    }
}
