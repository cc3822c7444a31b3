/*
 * Runs the panel that controls an audio overlay on a video: it shows the overlay's title and
 * artist, offers a slider that balances overlay against video audio, and offers quick options to
 * play or pause the video and to remove the overlay. preAttach binds the title view and the slider
 * to AudioOverlaySettings. onAttached fills the quick option list and routes clicks to VideoState
 * or AudioOverlaySettings, and opens the audio gallery tool when no overlay is set.
 * onUpdateVisibility switches between the show and exit animations, depending on whether this
 * panel is the current tool in UiStateMenu.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.MainThread
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

open class AudioOverlayOptionsToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    companion object {
        private val LAYOUT = R.layout.imgly_panel_tool_audio_composition
        @JvmField
        val TOOL_ID = "imgly_tool_audio_overlay_options"

        /**
         * These ids are matched against OptionItem.id in the click handler and in onMenuChanged.
         */
        const val OPTION_PLAY_PAUSE = 0
        const val OPTION_DELETE = 1
    }

    private val videoComposition = stateHandler[VideoCompositionSettings::class]
    private val audioComposition = stateHandler[AudioOverlaySettings::class]
    private val videoState = stateHandler[VideoState::class]

    private val menuState = stateHandler[UiStateMenu::class]
    private val loadState = stateHandler[LoadState::class]
    private val uiConfig = stateHandler[UiConfigAudio::class]

    /**
     * Both views stay null until preAttach finds them in the layout.
     */
    private var seekBar: SeekSlider? = null
    private var titleTextView: TextView? = null
    /**
     * The list is kept after onAttached so that onMenuChanged can update its toggle items.
     */
    private var quickOptionList: ArrayList<OptionItem>? = null
    private var quickListAdapter = DataSourceListAdapter()
    /**
     * Holds the running visibility animation so that the next update can cancel it.
     */
    private var visibilityAnimationSet: Animator? = null

    protected open fun createQuickOptionList(): ArrayList<OptionItem> = uiConfig.quickOptionList

    override fun getLayoutResource() = LAYOUT

    final override fun feature() = Feature.AUDIO

    @MainThread
    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        titleTextView = view.findViewById(R.id.title)
        titleTextView?.text = ""


        // This runs after titleTextView is assigned, because onOverlayAudioChange returns early
        // while that view is null.
        onOverlayAudioChange()

        seekBar = view.findViewById<SeekSlider?>(R.id.seekBar)?.apply {
            // The label follows the sign of the value: 0 gives the equal-level string, -0.4 gives
            // the video-level string and 0.3 gives the overlay-level string.
            toolTipLabelMaker = {
                when {
                    it == 0F -> view.resources.getString(R.string.vesdk_audio_composition_equal_level)
                    it < 0F -> view.resources.getString(R.string.vesdk_audio_composition_video_level)
                    else -> view.resources.getString(R.string.vesdk_audio_composition_overlay_level)
                }
            }
            // The range is -1 to 1, and both the snap point and the neutral start are 0, so the
            // centre of the slider means balanced audio.
            min = -1f
            max = 1f
            snapValue = 0F
            neutralStartPoint = 0F
            value = audioComposition.audioLevel
            setOnSeekBarChangeListener(object : SeekSlider.OnSeekBarChangeListener {
                override fun onOnSeekBarValueChange(seekSlider: SeekSlider?, value: Float) {
                    // Every slider move writes the value straight into the settings, so releasing
                    // the thumb needs no extra handling.
                    audioComposition.audioLevel = value
                }

                override fun onOnSeekBarThumbLeaved(seekSlider: SeekSlider?, value: Float) {
                }

            })
        }
    }

    @MainThread
    // The accessor calls this internal function by the JVM name of its original module.
    @JvmName("onOverlayAudioChange\$pesdk_mobile_ui_audio_composition_release")
    internal fun onOverlayAudioChange() {
        val titleTextView = titleTextView ?: return


        // With no overlay, title and artist are both null and the title is set to an empty string.
        val audioOverlay = audioComposition.audioOverlay
        // Empty title or artist values are treated as missing.
        val title = audioOverlay?.fetchTitle().takeIf { !it.isNullOrEmpty() }
        val artist = audioOverlay?.fetchArtist().takeIf { !it.isNullOrEmpty() }
        object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                // Non-null parts are joined with " - ": title "Song" with no artist gives "Song",
                // and both parts give "Song - Artist".
                titleTextView.text = listOfNotNull(title, artist).joinToString(" - ")
            }
        }.invoke()

    }

    @MainThread
    override fun canDetach(): Boolean {
        // The read lock guards the video list while it is read, and the finally block releases it
        // even if reading throws.
        videoComposition.acquirePartListReadLock()
        // Detaching is blocked while there are no videos and the video source is empty.
        return try {
            videoComposition.videos.isNotEmpty() ||
                    loadState.videoSource?.sourceType != VideoSource.SOURCE_TYPE.EMPTY
        } finally {
            videoComposition.releasePartListReadLock()
        }
    }

    override fun onDetachPrevented(isCancel: Boolean?) {
        super.onDetachPrevented(isCancel)
        // When a detach is blocked, the panel passes the close click on to the menu state instead.
        stateHandler[UiStateMenu::class].notifyCloseClicked()

    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        val quickOptionView = panelView.findViewById<HorizontalListView>(R.id.quickOptionList)
        if (quickOptionView != null) {
            // A new list is built on each attach and stored for onMenuChanged.
            val optionList = createQuickOptionList().also { quickOptionList = it }
            quickListAdapter.setData(optionList)
            quickListAdapter.setOnItemClickListener {
                // Clicked items that are not an OptionItem map to -1, which matches no option and
                // is ignored.
                when ((it as? OptionItem)?.id ?: -1) {
                    OPTION_PLAY_PAUSE -> if (videoState.isPlaying) videoState.stopVideo() else videoState.startVideo()
                    OPTION_DELETE -> {
                        // Removing the overlay also leaves this tool, because there is nothing
                        // left to edit.
                        audioComposition.audioOverlay = null
                        menuState.openMainMenu()
                    }
                }
            }
            quickOptionView.adapter = quickListAdapter
        }
        // With no overlay set, the gallery tool opens so that one can be picked.
        if (audioComposition.audioOverlay == null) menuState.openSubTool("imgly_tool_audio_gallery")
    }

    @MainThread
    // The accessor calls this internal function by the JVM name of its original module.
    @JvmName("onUpdateVisibility\$pesdk_mobile_ui_audio_composition_release")
    internal fun onUpdateVisibility(menu: UiStateMenu) {
        // Cancelling first keeps two animations from driving alpha and translationY at the same
        // time.
        visibilityAnimationSet?.cancel()
        visibilityAnimationSet = if (menu.currentTool == this) createShowAnimator(toolView)
        else createExitAnimator(toolView)
        visibilityAnimationSet!!.start()
    }

    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.filterIsInstance<ToggleOption>()?.forEach {
            // Only the play/pause toggle can be enabled, and only while the video plays; every
            // other toggle is disabled, and each item is invalidated so that it redraws.
            it.setEnabled(it.id == OPTION_PLAY_PAUSE && videoState.isPlaying)
            quickListAdapter.invalidateItem(it)
        }
    }

    override fun onDetached() {}

    override fun createShowAnimator(panelView: View): Animator {
        // When there is no overlay the panel is set to GONE, so the show animation still runs but
        // nothing appears.
        panelView.visibility = if (audioComposition.audioOverlay == null) View.GONE else View.VISIBLE
        val animatorSet = AnimatorSet()
        // The panel fades in from 0 to 1 while it slides up from its own height to 0, over 300 ms.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        animatorSet.duration = 300
        return animatorSet
    }

    override fun createExitAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        // The exit fades from the current alpha, so an interrupted show animation does not jump,
        // and it slides down by the panel height over 600 ms.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", panelView.alpha, 0.0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        animatorSet.duration = 600
        return animatorSet
    }

    /**
     * No settings are recorded in history for this panel, and the panel cannot be cancelled.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = emptyArray()
    override fun isCancelable() = false
}
