/*
 * On attach it switches FocusSettings into edit mode, lists one option per blur mode and sets up a
 * 0 to 1 intensity slider; onBeforeDetach switches edit mode off again. Option ids are mode
 * ordinals, so the current mode picks its option by ordinal and a click maps back through
 * MODE.values(). Slider moves write the intensity into FocusSettings, and the panel's undo history
 * covers FocusSettings only.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider

/**
 * The focus tool: the kinds of blur around the focus (none, radial, mirrored, linear, gaussian)
 * and a slider for the blur's intensity. While it is open, the focus area can be moved on the image.
 */
open class FocusToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<OptionItem>, SeekSlider.OnSeekBarChangeListener {

    private val focusSettings = stateHandler[FocusSettings::class.java]

    private var listView: HorizontalListView? = null
    private var seekBar: SeekSlider? = null
    private val listAdapter = DataSourceListAdapter()

    /** One option per mode; its id is the mode's ordinal. */
    private val modeOptions = listOf(
        OptionItem(FocusSettings.MODE.NO_FOCUS.ordinal, R.string.pesdk_focus_button_none, null),
        OptionItem(FocusSettings.MODE.RADIAL.ordinal, R.string.pesdk_focus_button_radial, null),
        OptionItem(FocusSettings.MODE.MIRRORED.ordinal, R.string.pesdk_focus_button_mirrored, null),
        OptionItem(FocusSettings.MODE.LINEAR.ordinal, R.string.pesdk_focus_button_linear, null),
        OptionItem(FocusSettings.MODE.GAUSSIAN.ordinal, R.string.pesdk_focus_button_gaussian, null)
    )

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(FocusSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Paired with the reset in onBeforeDetach, so edit mode lasts while the panel is shown.
        focusSettings.isInEditMode = true
        seekBar = panelView.findViewById<SeekSlider>(R.id.seekBar)?.apply {
            min = 0f
            max = 1f
            value = focusSettings.intensity
            setOnSeekBarChangeListener(this@FocusToolPanel)
        }
        listAdapter.data = modeOptions
        listAdapter.onItemClickListener = this
        // Indexing by ordinal needs modeOptions in enum order with one entry per mode: the option
        // at index 2 must be the mode whose ordinal is 2, or the wrong item is selected or the
        // index runs past the list.
        listAdapter.setSelection(modeOptions[focusSettings.focusMode.ordinal])
        listView = panelView.findViewById<HorizontalListView>(R.id.optionList)?.also { it.adapter = listAdapter }
        updateSeekBarVisibility()
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        // Cleared before the base detach runs, whether the changes are kept or reverted.
        focusSettings.isInEditMode = false
        return super.onBeforeDetach(panelView, revertChanges)
    }

    override fun onItemClick(item: OptionItem) {
        // The reverse of the ordinal ids: values()[id] turns the clicked option back into its
        // mode.
        focusSettings.focusMode = FocusSettings.MODE.values()[item.id]
        listAdapter.setSelection(item)
        updateSeekBarVisibility()
    }

    /** The intensity is only offered while there is a blur. */
    private fun updateSeekBarVisibility() {
        // INVISIBLE rather than GONE keeps the slider's space in the layout.
        seekBar?.visibility = if (focusSettings.focusMode == FocusSettings.MODE.NO_FOCUS) View.INVISIBLE else View.VISIBLE
    }

    override fun onOnSeekBarValueChange(seekSlider: SeekSlider, value: Float) {
        focusSettings.intensity = value
    }

    override fun onOnSeekBarThumbLeaved(seekSlider: SeekSlider, value: Float) {}

    /**
     * The slide distance is the list's height, or 0 while there is no list view.
     */
    override fun createShowAnimator(panelView: View): Animator = slideInAnimator(panelView, listView?.height ?: 0)

    override fun createExitAnimator(panelView: View): Animator = slideOutAnimator(panelView, listView?.height ?: 0)

    override fun onDetached() {}

    companion object {
        const val TOOL_ID = "imgly_tool_focus"
        private val LAYOUT = R.layout.imgly_panel_tool_focus
    }
}
