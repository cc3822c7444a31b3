/*
 * Lists the configured fonts and sets the chosen one on the selected text layer. On attach it
 * builds a new adapter over UiConfigText.fontList, preselects the font of the selected layer and
 * scrolls to it. A click resolves the item's FontAsset through the asset map, writes it into the
 * layer's sticker config and asks the layer to refresh. The selected layer is read on every use,
 * so clicks always go to the current selection. The show and exit animations fade and slide the
 * panel by the list's height over a fixed 300 ms.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * Lists the fonts of [UiConfigText.fontList] and sets the chosen one on the selected text layer.
 */
class TextFontOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
        DataSourceListAdapter.OnItemClickListener<FontItem> {
    private val layerSettings: LayerListSettings = stateHandler.getSettingsModel(LayerListSettings::class.java)
    private val uiConfigText: UiConfigText = stateHandler.getSettingsModel(UiConfigText::class.java)

    private var listView: HorizontalListView? = null

    /**
     * Null when nothing is selected or the selection is not a text layer; clicks then change no
     * font.
     */
    private val currentTextLayerSettings: TextLayerSettings?
        get() = layerSettings.selected as? TextLayerSettings

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun getLayoutResource(): Int = LAYOUT

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        val fontList = uiConfigText.fontList

        // A fresh adapter on each attach; only the list view keeps a reference to it.
        val listAdapter = DataSourceListAdapter()
        listAdapter.setData(fontList)
        listAdapter.setOnItemClickListener(this)

        // The font of the selected layer is preselected; a layer without a font selects nothing.
        val selectedItem = fontList.findById(currentTextLayerSettings?.stickerConfig?.font?.id)
        listAdapter.setSelection(selectedItem)

        listView = panelView.findViewById<HorizontalListView>(ly.img.android.pesdk.ui.R.id.optionList)?.also {
            it.adapter = listAdapter
            // Scrolls only when a font matched, so with no match the list stays at its start.
            if (selectedItem != null) it.scrollItemToVisibleArea(selectedItem)
        }
    }

    override fun onDetached() {
    }

    override fun onItemClick(item: FontItem) {
        // An item whose id has no asset in the font map returns early, leaving the layer unchanged
        // and the list where it is.
        val font = item.getData(config.getAssetMap(FontAsset::class.java)) ?: return
        currentTextLayerSettings?.let {
            it.stickerConfig.font = font
            // The config is changed in place, so the layer has to be told about it.
            it.refreshConfig()
        }
        // The clicked item is scrolled into view even when no text layer is selected.
        listView?.scrollItemToVisibleArea(item)
    }

    /**
     * Fades in while rising from below by the list's height; with no list the distance is 0 and
     * the panel only fades.
     */
    override fun createShowAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", (listView?.height ?: 0).toFloat(), 0f)
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        // A fixed 300 ms here, while other panels use ANIMATION_DURATION.
        animatorSet.duration = 300
        return animatorSet
    }

    /**
     * The reverse of the show animation: fades out while sinking by the list's height.
     */
    override fun createExitAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, (listView?.height ?: 0).toFloat())
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        animatorSet.duration = 300
        return animatorSet
    }

    companion object {
        const val TOOL_ID = "imgly_tool_text_font"
        // A single option list, the same views as the frame list panel.
        private val LAYOUT = ly.img.android.pesdk.ui.frame.R.layout.imgly_panel_tool_frame
    }
}
