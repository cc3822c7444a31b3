/*
 * Provides the trim panel for a single composition part, the one stored in
 * VideoState.selectedPart. preAttach hands that part to the trim slider and binds the time labels.
 * onAttached builds a quick-option list whose clicks toggle playback or delete the part and
 * accept. updateTimeViews shows the position inside the part and the part's length, and onDetach
 * clears the selection. The panel registers no history settings and cannot be cancelled.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class VideoCompositionTrimToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    private val videoComposition: VideoCompositionSettings =
            stateHandler[VideoCompositionSettings::class]
    private val trimSettings: TrimSettings =
            stateHandler[TrimSettings::class]
    private val videoState: VideoState =
            stateHandler[VideoState::class]
    private val menuState: UiStateMenu =
            stateHandler[UiStateMenu::class]

    private val uiConfig: UiConfigComposition = stateHandler[UiConfigComposition::class]

    private var durationTextView: TextView? = null
    private var currentTimeTextView: TextView? = null
    private var trimSliderView: TrimSlider? = null
    /**
     * Starts as an empty adapter so that onMenuChanged can invalidate items before onAttached
     * runs; onAttached replaces it.
     */
    private var quickListAdapter: DataSourceListAdapter = DataSourceListAdapter()
    private var quickOptionList: ArrayList<OptionItem>? = null


    /**
     * An empty array means no settings are listed for history here.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> {

        return arrayOf()
    }

    override fun getLayoutResource(): Int = LAYOUT

    final override fun feature() = Feature.TRIM
    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        trimSliderView = (view.findViewById(R.id.trimSlider) as TrimSlider?)?.also {
            // Makes advanced information mode the slider's default value before the slider reads
            // its theme.
            it.themeReader.setDefaultValue(ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode, true)
        }?.apply {
            // The slider is bound to the part that is selected when the panel is prepared.
            selectedVideo = videoState.selectedPart
        }

        durationTextView = view.findViewById(ly.img.android.pesdk.ui.video_trim.R.id.duration)
        currentTimeTextView = view.findViewById(ly.img.android.pesdk.ui.video_trim.R.id.currentTime)
    }

    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.forEach {
            if (it is ToggleOption) {
                // Only the play/pause toggle can be enabled here, and only while playing; every
                // other toggle is disabled.
                it.setEnabled(it.id == OPTION_PLAY_PAUSE && videoState.isPlaying)

                quickListAdapter.invalidateItem(it)
            }
        }
    }


    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        panelView.findViewById<HorizontalListView?>(R.id.quickOptionList)?.also { listView ->
            quickOptionList = createQuickOptionList()

            quickListAdapter = DataSourceListAdapter().apply {
                data = quickOptionList
                // A null item or one that is not an OptionItem maps to -1 and is ignored.
                onItemClickListener = DataSourceListAdapter.OnItemClickListener { dsi: DataSourceInterface? ->
                    val optionItem = dsi as? OptionItem
                    when (optionItem?.id ?: -1) {
                        OPTION_PLAY_PAUSE -> {
                            if (videoState.isPlaying) {
                                videoState.stopVideo()
                            } else {
                                videoState.startVideo()
                            }
                        }
                        OPTION_DELETE -> {
                            // Removes the selected part from the composition, then notifies the
                            // menu that accept was clicked.
                            videoComposition.removeCompositionPart(videoState.selectedPart)
                            menuState.notifyAcceptClicked()
                        }

                    }
                }
            }
            listView.apply {
                adapter = quickListAdapter
            }
        }
    }

    override fun onDetach() {
        // The selection is cleared before the base detach runs, so later reads of selectedPart see
        // null.
        videoState.selectedPart = null
        super.onDetach()
    }

    protected open fun createQuickOptionList(): ArrayList<OptionItem>? {
        return uiConfig.quickOptionListTrimView
    }

    override fun isCancelable() = false

    override fun onDetached() {

    }


    @SuppressLint("ObjectAnimatorBinding")
    override fun createShowAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        // The show animation is always 300 ms here, with no zero-length case for a single tool.
        animatorSet.duration = 300
        return animatorSet
    }

    @SuppressLint("ObjectAnimatorBinding")
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            this.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            this.addListener(SetHardwareAnimatedViews(panelView))
            this.duration = 600L
        }
    }

    open fun updateTimeViews() {

        // Without a selected part, the labels keep their previous text.
        val selectedPart = videoState.selectedPart ?: return

        // The global frame time goes through the part's getInternalPresentationTimeInNano, and
        // globalStartInNano is then subtracted. The result is clamped at zero, so a time before
        // the part shows 0:00.
        val currentTimeInNano = (
                (selectedPart.getInternalPresentationTimeInNano(videoState.framePresentationTimeInNano)) - selectedPart.globalStartInNano
                ).butMin(0)

        // The part's global end minus its global start, never below zero. For example, an end of 30
        // s and a start of 5 s shows 0:25.
        val duration = (selectedPart.globalEndInNano - selectedPart.globalStartInNano).butMin(0)

        currentTimeTextView?.apply {
            // Seconds are truncated. For example, 61.9 s becomes 61, then 1 minute and 1 second.
            val currentTime = (currentTimeInNano / 1E9).toLong()
            val minutes = floor((currentTime / 60F).toDouble()).toLong()
            val seconds = (currentTime - minutes * 60F).toLong()
            text = resources.getString(ly.img.android.pesdk.ui.video_trim.R.string.vesdk_trim_current_time, minutes, seconds)
        }
        durationTextView?.apply {
            val currentTime = (duration / 1E9).toLong()
            val minutes = floor((currentTime / 60F).toDouble()).toLong()
            val seconds = (currentTime - minutes * 60F).toLong()
            text = resources.getString(ly.img.android.pesdk.ui.video_trim.R.string.vesdk_trim_duration, minutes, seconds)
        }
    }

    companion object {
        const val TOOL_ID = "imgly_tool_composition_trim"
        private val LAYOUT = R.layout.imgly_panel_tool_video_composition_trim
        /**
         * These ids differ from the composition panel's, where play/pause is 0; only the ids
         * listed here are handled.
         */
        const val OPTION_DELETE = 3
        const val OPTION_PLAY_PAUSE: Int = 2
    }
}
