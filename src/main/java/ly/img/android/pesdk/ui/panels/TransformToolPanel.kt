/*
 * Runs the transform tool. On attach it puts TransformSettings into edit mode, lists one option
 * per CropAspectAsset whose id is the aspect's index, and a second list with rotate, flip and
 * reset; edit mode is switched off again in onBeforeDetach. Aspect clicks pass the indexed asset
 * to setAspect, while the quick options change the rotation, the flip or the crop directly.
 * onAspectChanged maps the settings' current aspect back to its option, so it also serves as the
 * refresh after outside changes.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView

/**
 * The transform tool: the crop aspects of the asset config, and quick options to turn the image
 * by a quarter, flip it and reset the transformation. While it is open, the crop can be dragged
 * on the image.
 */
open class TransformToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    private val transformSettings = stateHandler[TransformSettings::class.java]
    /**
     * Taken once when the panel is built, and its order fixes the option ids, so assets added to
     * the map later are not listed.
     */
    private val aspects: List<CropAspectAsset> =
        stateHandler[AssetConfig::class.java].getAssetMap(CropAspectAsset::class.java).toList()

    private var listView: HorizontalListView? = null
    private val aspectAdapter = DataSourceListAdapter()
    private val quickListAdapter = DataSourceListAdapter()

    /** One option per aspect; its id is the aspect's index in [aspects]. */
    private val aspectOptions: List<OptionItem> = aspects.mapIndexed { index, aspect ->
        when {
            aspect.isFreeCrop -> OptionItem(index, R.string.pesdk_transform_asset_freeCrop, null)
            else -> OptionItem(index, aspect.name ?: "${aspect.width}:${aspect.height}", null)
        }
    }

    private val quickOptions = listOf(
        OptionItem(OPTION_ROTATE, R.string.pesdk_transform_button_rotate, null),
        OptionItem(OPTION_FLIP, R.string.pesdk_transform_button_flip, null),
        OptionItem(OPTION_RESET, R.string.pesdk_transform_button_reset, null)
    )

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(TransformSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Turned on when the panel attaches and off in onBeforeDetach, so the crop is draggable
        // only while this tool is open.
        transformSettings.isInEditMode = true
        aspectAdapter.data = aspectOptions
        aspectAdapter.setOnItemClickListener(DataSourceListAdapter.OnItemClickListener<OptionItem> {
            // it.id is the index given in aspectOptions, so it always lies within aspects.
            transformSettings.setAspect(aspects[it.id])
        })
        listView = panelView.findViewById<HorizontalListView>(R.id.optionList)?.also { it.adapter = aspectAdapter }
        quickListAdapter.data = quickOptions
        quickListAdapter.setOnItemClickListener(DataSourceListAdapter.OnItemClickListener<OptionItem> { onQuickOptionClick(it) })
        panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.adapter = quickListAdapter
        // Run once on attach, so the list starts on the aspect of the current crop.
        onAspectChanged()
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        // Cleared before the base class runs, whether or not the changes are reverted.
        transformSettings.isInEditMode = false
        return super.onBeforeDetach(panelView, revertChanges)
    }

    protected open fun onQuickOptionClick(item: OptionItem) {
        when (item.id) {
            // A quarter turn counter-clockwise.
            OPTION_ROTATE -> transformSettings.rotation = (transformSettings.rotation - 90f + 360f) % 360f
            OPTION_FLIP -> transformSettings.flip()
            // Reset sets the rotation to 0, clears the horizontal flip and resets the crop.
            OPTION_RESET -> transformSettings.apply {
                rotation = 0f
                isHorizontalFlipped = false
                resetCrop()
            }
        }
    }

    /** Selects the option of the crop's aspect (none for a free crop without a free crop option). */
    open fun onAspectChanged() {
        val aspect = transformSettings.aspectConfig
        // A null aspect means a free crop. With no match indexOfFirst gives -1, getOrNull(-1)
        // gives null, and no option stays selected.
        val index = aspects.indexOfFirst { if (aspect == null) it.isFreeCrop else it == aspect }
        val selected = aspectOptions.getOrNull(index)
        aspectAdapter.setSelection(selected)
        listView?.scrollItemToVisibleArea(selected)
    }

    /** The flip changes no option; the aspect options are refreshed as after an aspect change. */
    open fun updateUi() {
        // Uses the same path as an aspect change, since no option shows the flip.
        onAspectChanged()
    }

    /**
     * Slides by the aspect list's height, or only fades when that list was not found.
     */
    override fun createShowAnimator(panelView: View): Animator = slideInAnimator(panelView, listView?.height ?: 0)

    override fun createExitAnimator(panelView: View): Animator = slideOutAnimator(panelView, listView?.height ?: 0)

    override fun onDetached() {}

    companion object {
        const val TOOL_ID = "imgly_tool_transform"
        private val LAYOUT = R.layout.imgly_panel_tool_transform

        /**
         * onQuickOptionClick dispatches on these ids, so each value must be distinct.
         */
        const val OPTION_ROTATE = 0
        const val OPTION_FLIP = 1
        const val OPTION_RESET = 2
    }
}
