/*
 * Binds the video trim panel's views, starts or stops playback from a toggle, shows the playback
 * position and the trimmed length as minutes and seconds, and slides the panel in and out. The
 * view fields stay null until onAttached looks them up, so the update methods change nothing
 * before that. Playback state and position come from VideoState and the trim range from
 * TrimSettings, both fetched once from the StateHandler at construction.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class VideoTrimToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val videoState: VideoState = stateHandler[VideoState::class.java]
    private val trimSettings: TrimSettings = stateHandler[TrimSettings::class.java]

    /**
     * Only TrimSettings is listed here, so other settings are left out of this panel's history.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(TrimSettings::class.java)

    override fun getLayoutResource() = LAYOUT

    private var currentTimeTextView: TextView? = null
    private var durationTextView: TextView? = null
    private var playPauseToggle: ToggleButton? = null
    private var trimSlider: TrimSlider? = null

    final override fun feature(): Feature = Feature.TRIM

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        durationTextView = panelView.findViewById(R.id.duration)
        currentTimeTextView = panelView.findViewById(R.id.currentTime)
        trimSlider = panelView.findViewById(R.id.trimSlider)

        playPauseToggle = panelView.findViewById<ToggleButton>(R.id.playPauseToggle)
            ?.apply {
                // The branch reads VideoState's isPlaying rather than the toggle's checked state,
                // so a click always flips the real playback.
                setOnClickListener {
                    if (videoState.isPlaying) {
                        videoState.stopVideo()
                    } else {
                        videoState.startVideo()
                    }
                }
            }
    }

    override fun onDetached() {

    }

    open fun updatePlayState() {
        // Checked is the inverse of isPlaying, so a checked toggle means the video is stopped.
        playPauseToggle?.isChecked = !videoState.isPlaying
    }

    open fun updateTimeViews() {
        val usedTime = butMin(videoState.resultFramePresentationTimeInNano, 0)
        // A negative end time is handled as no end set, and the full video duration is used as the
        // end.
        val videoDurationInNano = if (trimSettings.endTimeInNanoseconds < 0)
            videoState.durationInNano
        else
            trimSettings.endTimeInNanoseconds
        // Length of the kept range, for example an end at 30 s and a start at 5 s give 25 s.
        val videoLengthInNanoseconds = videoDurationInNano - trimSettings.startTimeInNanoseconds

        currentTimeTextView?.apply {
            // The time is cut to whole seconds before it is split. For example, 125.7e9 ns becomes
            // 125 s, which gives 2 minutes and a rest of 5 seconds.
            val time = (usedTime / 1_000_000_000.0).toLong().toFloat()
            val minElapsedToHours = floor(time / (60L)).toLong()
            val rest = time - minElapsedToHours * (60L)
            text = resources.getString(R.string.vesdk_trim_current_time, minElapsedToHours, rest.toLong())
        }

        durationTextView?.apply {
            // Same split as the current time, applied to the trimmed length, so 25 s shows as 0
            // minutes and 25 seconds.
            val time = (butMin(videoLengthInNanoseconds, 0) / 1_000_000_000.0).toLong().toFloat()
            val minElapsedToHours = floor(time / (60L)).toLong()
            val rest = time - minElapsedToHours * (60L)
            text = resources.getString(R.string.vesdk_trim_duration, minElapsedToHours, rest.toLong())
        }
    }

    open fun onSourceInfoAvailable() {
        trimSlider?.resetTimeView()
    }

    /**
     * Fades the panel in while it slides up from one panel height below its place to its place.
     */
    override fun createShowAnimator(panelView: View): Animator {
        val viewHeight = panelView.height
        val backgroundAnimatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", viewHeight.toFloat(), 0f)
            )
            addListener(SetHardwareAnimatedViews(panelView))
            // When this trim tool is the menu's single tool, the duration is 0 and the panel
            // appears at once, otherwise it takes 300 ms.
            duration =
                if ((stateHandler[UiStateMenu::class]).singleToolId == TOOL_ID) 0L else 300L
        }
        return backgroundAnimatorSet
    }

    /**
     * Mirrors the show animation: the panel fades out and slides down by its own height, always
     * over 300 ms.
     */
    override fun createExitAnimator(panelView: View): Animator {
        val viewHeight = panelView.height
        val backgroundAnimatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, viewHeight.toFloat())
            )
            addListener(SetHardwareAnimatedViews(panelView))
            duration = 300L
        }

        return backgroundAnimatorSet
    }

    companion object {
        private val LAYOUT = R.layout.imgly_panel_tool_video_trim
        const val TOOL_ID = "imgly_tool_trim"
    }
}
