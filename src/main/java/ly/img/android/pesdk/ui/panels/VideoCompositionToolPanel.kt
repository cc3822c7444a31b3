/*
 * Provides the video composition tool panel. It reads the composition, trim, video and load state
 * from the shared StateHandler and binds the time labels and trim slider in preAttach. It then
 * builds a quick-option list in onAttached whose clicks toggle playback or step undo and redo.
 * onMenuChanged refreshes those toggles from playback and history state, and updateTimeViews shows
 * the playback position and trimmed length as minutes and seconds. The panel cannot be cancelled,
 * and detaching is refused while the composition holds no videos and the loaded source type is
 * EMPTY; a refused detach reports a close click to the menu.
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
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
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

open class VideoCompositionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    /**
     * State objects are fetched once at construction and shared with every other panel using the
     * same StateHandler.
     */
    private val videoComposition: VideoCompositionSettings =
            stateHandler[VideoCompositionSettings::class]
    private val trimSettings: TrimSettings =
            stateHandler[TrimSettings::class]
    private val videoState: VideoState =
            stateHandler[VideoState::class]
    private val loadState: LoadState =
            stateHandler[LoadState::class]

    /**
     * Bound in preAttach and left null if the layout lacks the view, so every later use goes
     * through a safe call.
     */
    private var durationTextView: TextView? = null
    private var currentTimeTextView: TextView? = null
    private var trimView: TrimSlider? = null
    private val uiConfig: UiConfigComposition = stateHandler[UiConfigComposition::class]

    /**
     * Set only in onAttached when the layout has a quick-option list; until then onMenuChanged
     * does nothing.
     */
    private var quickOptionList: ArrayList<OptionItem>? = null
    private var quickListAdapter: DataSourceListAdapter? = null
    /**
     * Keeps the last started visibility animation so the next visibility change can cancel it.
     */
    private var visibilityAnimationSet: Animator? = null


    /**
     * Trim and composition settings are the two settings classes listed for this panel's history.
     */
    override fun getHistorySettings(): Array<Class<out ImglySettings>>? {
        return arrayOf(TrimSettings::class.java, VideoCompositionSettings::class.java)
    }

    override fun getLayoutResource(): Int {
        return LAYOUT
    }

    final override fun feature(): Feature {
        return Feature.COMPOSITION
    }

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        durationTextView = view.findViewById(ly.img.android.pesdk.ui.video_trim.R.id.duration)
        currentTimeTextView = view.findViewById(ly.img.android.pesdk.ui.video_trim.R.id.currentTime)
        trimView = (view.findViewById(R.id.trimSlider) as TrimSlider?)?.also {
            // Makes advanced information mode the slider's default value before the slider reads
            // its theme.
            it.themeReader.setDefaultValue(ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode, true)
        }
    }

    override fun canDetach(): Boolean {
        // The part list is read under its read lock, and the finally block releases the lock even
        // if the check throws.
        videoComposition.acquirePartListReadLock()
        try {
            // With no videos and an EMPTY source type this returns false. A null videoSource
            // compares unequal to EMPTY, so detaching is then allowed.
            return videoComposition.videos.isNotEmpty()
                    || loadState.videoSource?.sourceType != VideoSource.SOURCE_TYPE.EMPTY
        } finally {
            videoComposition.releasePartListReadLock()
        }
    }

    override fun isCancelable() = false

    override fun onDetachPrevented(isCancel: Boolean?) {
        super.onDetachPrevented(isCancel)
        // After a refused detach, the menu is told that close was clicked.
        stateHandler[UiStateMenu::class].notifyCloseClicked()
    }

    override fun onDetached() {

    }


    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)


        panelView.findViewById<HorizontalListView?>(R.id.quickOptionList)?.also { listView ->
            quickOptionList = createQuickOptionList()

            quickListAdapter = DataSourceListAdapter().apply {
                data = quickOptionList
                // A null item or one that is not an OptionItem maps to -1, which matches no branch
                // and is ignored.
                onItemClickListener = DataSourceListAdapter.OnItemClickListener { dsi: DataSourceInterface? ->
                    val option = dsi as? OptionItem
                    @Suppress("IntroduceWhenSubject")
                    when (option?.id ?: -1) {
                        OPTION_PLAY_PAUSE -> {
                            if (videoState.isPlaying) {
                                videoState.stopVideo()
                            } else {
                                videoState.startVideo()
                            }
                        }

                        // Undo and redo step through the panel's local states; createHistoryEntry
                        // adds entries through saveLocalState.
                        OPTION_UNDO -> undoLocalState()
                        OPTION_REDO -> redoLocalState()
                    }
                }
            }
            listView.apply {
                adapter = quickListAdapter
            }
        }
    }

    protected open fun createQuickOptionList(): ArrayList<OptionItem>? {
        return uiConfig.quickOptionList
    }

    @SuppressLint("ObjectAnimatorBinding")
    override fun createShowAnimator(panelView: View): Animator {
        return AnimatorSet().also {
            it.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            it.addListener(SetHardwareAnimatedViews(panelView))
            // Duration is 0 when this panel is the only tool, so it appears at once without fading
            // or sliding.
            it.duration = if (stateHandler[UiStateMenu::class].singleToolId == TOOL_ID) 0 else 300
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            this.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            this.addListener(SetHardwareAnimatedViews(panelView))
            // Exit runs for 600 ms, twice as long as the 300 ms show animation.
            this.duration = 600L
        }
    }


    /**
     * A running show or exit animation is cancelled first. Otherwise two animators would drive
     * alpha and translationY on the same view at once.
     */
    // The accessor calls this internal function by the JVM name of its original module.
    @JvmName("onUpdateVisibility\$pesdk_mobile_ui_video_composition_release")
    internal fun onUpdateVisibility(menu: UiStateMenu) {
        visibilityAnimationSet?.cancel()
        // The panel shows itself only when it is the menu's current tool. Any other tool makes it
        // fade out and slide down by its own height.
        visibilityAnimationSet = if (menu.currentTool == this) {
            this@VideoCompositionToolPanel.createShowAnimator(toolView)
        } else {
            this@VideoCompositionToolPanel.createExitAnimator(toolView)
        }

        visibilityAnimationSet?.start()

    }

    override fun getHistoryLevel(): Int {
        // Level 1 is the level that onMenuChanged checks for undo and redo states.
        return 1
    }

    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.forEach {
            if (it is ToggleOption) {
                // Each toggle is enabled only for its own condition: play/pause while playing,
                // undo when level 1 has an undo state, and redo when it has a redo state. Every
                // other toggle is disabled.
                it.setEnabled(it.id == OPTION_PLAY_PAUSE && videoState.isPlaying
                        || it.id == OPTION_UNDO && historyState.hasUndoState(historyLevel)
                        || it.id == OPTION_REDO && historyState.hasRedoState(historyLevel))

                // Invalidating the item makes the adapter redraw it with the new enabled state.
                quickListAdapter?.invalidateItem(it)
            }
        }
    }

    open fun createHistoryEntry() {
        saveLocalState()
    }

    open fun updateTimeViews() {
        // A negative presentation time is shown as 0:00.
        val currentTimeInNano = (videoState.resultFramePresentationTimeInNano).butMin(0L)
        // A negative end time means no end trim, so the full video duration is used. For example,
        // end -1, a 60 s video and a 10 s start give 50 s, shown as 0:50.
        val duration = (if (trimSettings.endTimeInNanoseconds < 0) videoState.durationInNano
        else trimSettings.endTimeInNanoseconds)
            .minus(trimSettings.startTimeInNanoseconds).butMin(0L)

        currentTimeTextView?.apply {
            // Seconds are truncated, not rounded. For example, 125.7 s becomes 125, then 2 minutes
            // and 5 seconds.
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
        /**
         * Compared with UiStateMenu.singleToolId to choose a zero-length show animation.
         */
        const val TOOL_ID = "imgly_tool_composition"
        private val LAYOUT = R.layout.imgly_panel_tool_video_composition
        /**
         * Matched against OptionItem.id in the click listener and in onMenuChanged.
         */
        const val OPTION_PLAY_PAUSE = 0
        private const val OPTION_UNDO = 1
        private const val OPTION_REDO = 2
    }

}
