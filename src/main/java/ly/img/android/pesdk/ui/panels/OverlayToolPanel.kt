/*
 * Builds the overlay panel: on attach it fills a horizontal list from UiConfigOverlay.overlayList,
 * preselects the item whose id matches the asset in OverlaySettings, and binds a slider to that
 * setting's intensity. A click on an item replaces the settings' asset, reads the intensity back
 * into the slider, and hides the slider while the none backdrop is chosen. Moving the slider
 * writes straight into OverlaySettings, which is also the model named for history. The show and
 * exit animations slide the panel by the list's height.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.panels.item.OverlayItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider

/**
 * The overlay tool: the configured overlays, blended over the image with their blend mode, and a
 * slider for the intensity of the chosen one.
 */
open class OverlayToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<OverlayItem>, SeekSlider.OnSeekBarChangeListener {

    /**
     * The one state this panel edits: the list click replaces its asset and the slider writes its
     * intensity, so both views read it back after each change.
     */
    private val overlaySettings = stateHandler[OverlaySettings::class.java]
    private val uiConfig = stateHandler[UiConfigOverlay::class.java]
    private val assetConfig = stateHandler[AssetConfig::class.java]

    /**
     * Both views stay null until onAttached finds them, and every later use goes through a safe
     * call, so a layout without these ids just leaves that view out.
     */
    private var listView: HorizontalListView? = null
    private var seekBar: SeekSlider? = null
    private val listAdapter = DataSourceListAdapter()

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(OverlaySettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // The slider spans 0 to 1 and starts at the intensity already stored in the settings.
        seekBar = panelView.findViewById<SeekSlider>(R.id.seekBar)?.apply {
            min = 0f
            max = 1f
            value = overlaySettings.intensity
            setOnSeekBarChangeListener(this@OverlayToolPanel)
        }
        listAdapter.data = uiConfig.overlayList
        listAdapter.onItemClickListener = this
        // The preselection is found by comparing ids, so the item matches the asset in the
        // settings even when they are different instances.
        val selected = uiConfig.overlayList.findById(overlaySettings.overlayAsset.id)
        listAdapter.setSelection(selected)
        listView = panelView.findViewById<HorizontalListView>(R.id.optionList)?.also {
            it.adapter = listAdapter
            it.scrollItemToVisibleArea(selected)
        }
        // Run once on attach, so an image that opens with no overlay starts with the slider
        // hidden.
        updateSeekBarVisibility()
    }

    /**
     * getData looks the item's id up in the overlay asset map, and an id that has no asset falls
     * back to NONE_BACKDROP, so the settings always hold an asset.
     */
    override fun onItemClick(item: OverlayItem) {
        // The asset brings its own blend mode and intensity.
        overlaySettings.overlayAsset = item.getData(assetConfig.getAssetMap(OverlayAsset::class.java)) ?: OverlayAsset.NONE_BACKDROP
        listAdapter.setSelection(item)
        // Read back after the asset has changed, so the slider shows the intensity that came with
        // the new asset.
        seekBar?.value = overlaySettings.intensity
        updateSeekBarVisibility()
    }

    /** The intensity is only offered while an overlay is chosen. */
    private fun updateSeekBarVisibility() {
        // Compares ids, not instances, so any asset carrying NONE_BACKDROP_ID counts as no
        // overlay.
        val isNone = overlaySettings.overlayAsset.id == OverlayAsset.NONE_BACKDROP_ID
        seekBar?.visibility = if (isNone) View.INVISIBLE else View.VISIBLE
    }

    override fun onOnSeekBarValueChange(seekSlider: SeekSlider, value: Float) {
        // Each slider move is written into the settings at once; this method saves no history step
        // of its own.
        overlaySettings.intensity = value
    }

    override fun onOnSeekBarThumbLeaved(seekSlider: SeekSlider, value: Float) {}

    /**
     * Slides by the option list's height, or by 0 when no list was found, in which case the panel
     * only fades.
     */
    override fun createShowAnimator(panelView: View): Animator = slideInAnimator(panelView, listView?.height ?: 0)

    override fun createExitAnimator(panelView: View): Animator = slideOutAnimator(panelView, listView?.height ?: 0)

    override fun onDetached() {}

    companion object {
        const val TOOL_ID = "imgly_tool_overlay"
        private val LAYOUT = R.layout.imgly_panel_tool_overlay
    }
}
