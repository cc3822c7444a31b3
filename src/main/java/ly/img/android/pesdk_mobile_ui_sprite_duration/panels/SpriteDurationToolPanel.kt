/*
 * Provides a tool panel where the user sets when the selected sprite is shown on the video, using
 * a TrimSpriteSlider and a quick option list with play/pause, undo and redo. On attach it records
 * whether the video was playing, stops it and fills the option list from the UI config. On detach
 * it restarts playback only if the video was playing before. History is tracked for
 * LayerListSettings at level -2, and onSettingsChangedEvents saves local state. onMenuChanged
 * keeps the toggle items in step with playback and history, and both show and exit animate alpha
 * and vertical offset over 300 ms.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk_mobile_ui_sprite_duration.R
import ly.img.android.pesdk_mobile_ui_sprite_duration.model.state.UiConfigSpriteDuration
import ly.img.android.pesdk_mobile_ui_sprite_duration.widgets.TrimSpriteSlider

open class SpriteDurationToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
  private val videoState = stateHandler[VideoState::class]
  private val uiConfig = stateHandler[UiConfigSpriteDuration::class]

  private var trimView: TrimSpriteSlider? = null

  private var quickListAdapter = DataSourceListAdapter()
  /**
   * Set in onAttached before the video is stopped and read in onDetached to decide whether
   * playback resumes.
   */
  var videoWasInitiallyPlayed: Boolean = false

  override fun getHistorySettings(): Array<Class<LayerListSettings>> = arrayOf(LayerListSettings::class.java)

  /**
   * The same level is passed to the undo and redo availability checks in onMenuChanged.
   */
  override fun getHistoryLevel(): Int = -2

  override fun getLayoutResource(): Int = LAYOUT

  override fun preAttach(context: Context?, view: View) {
    super.preAttach(context, view)
    // Advanced information mode becomes the default for the slider in this panel before the panel
    // is attached.
    trimView = view.findViewById(R.id.trimSlider)
    trimView?.themeReader?.setDefaultValue(
        ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode, true
    )
  }

  override fun onDetachPrevented(isCancel: Boolean?) {
    super.onDetachPrevented(isCancel)
    stateHandler[UiStateMenu::class].notifyCloseClicked()
  }

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)

    // Read before stopVideo, otherwise it would always be false.
    videoWasInitiallyPlayed = videoState.isPlaying
    videoState.stopVideo()

    panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.let {
      quickListAdapter.data = createQuickOptionList()
      quickListAdapter.setOnItemClickListener { dsi ->
        when ((dsi as? OptionItem)?.id ?: -1) {
          OPTION_PLAY_PAUSE -> {
            if (videoState.isPlaying) {
              videoState.stopVideo()
            } else {
              videoState.startVideo()
            }

            // Read after toggling, so the slider controls are disabled while playing and enabled
            // while paused.
            trimView?.controlsEnabled = !videoState.isPlaying
          }
          OPTION_UNDO -> undoLocalState()
          OPTION_REDO -> redoLocalState()
        }
      }
      it.setAdapter(quickListAdapter)
    }
  }

  /**
   * Applies the same rule as the play/pause click, for playback changes that do not come from this
   * panel's list.
   */
  fun onPlayStateChanged(){
    trimView?.controlsEnabled = !videoState.isPlaying
  }

  protected open fun createQuickOptionList(): ArrayList<OptionItem> = uiConfig.quickOptionListTrimView

  protected open fun onMenuChanged(historyState: HistoryState) {
    // Only ToggleOption items change: play/pause is enabled while the video plays, undo and redo
    // when history at this panel's level has a step, and any other toggle is enabled. Each item is
    // invalidated so the list redraws it.
    quickListAdapter.data?.forEach {
      (it as? ToggleOption)?.let {
        it.setEnabled(when (it.id) {
          OPTION_PLAY_PAUSE -> videoState.isPlaying
          OPTION_UNDO -> historyState.hasUndoState(historyLevel = historyLevel)
          OPTION_REDO -> historyState.hasRedoState(historyLevel = historyLevel)
          else -> true
        })
        quickListAdapter.invalidateItem(it)
      }
    }
  }

  protected fun onSettingsChangedEvents() {
    saveLocalState()
  }

  /**
   * Fades from 0 to 1 alpha while sliding up from one panel height below its place.
   */
  override fun createShowAnimator(panelView: View): Animator {
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 0.0f, 1.0f),
          ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0.0f)
      )
      addListener(SetHardwareAnimatedViews(panelView))
      duration = 300
    }
  }

  /**
   * Mirrors the show animation: fades out while sliding down by the panel's height.
   */
  override fun createExitAnimator(panelView: View): Animator {
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 1.0f, 0.0f),
          ObjectAnimator.ofFloat(
              panelView,
              "translationY",
              0.0f,
              panelView.height.toFloat()
          )
      )
      addListener(SetHardwareAnimatedViews(panelView))
      duration = 300
    }
  }

  override fun onDetached() {
    // A video that was paused when the panel opened stays paused after it closes.
    if (videoWasInitiallyPlayed) {
      videoState.startVideo()
    }
  }

  companion object {
    /**
     * Matched against OptionItem.id in the click handler and in onMenuChanged, so items from
     * createQuickOptionList must use these ids.
     */
    const val OPTION_PLAY_PAUSE = 0
    const val OPTION_UNDO = 1
    const val OPTION_REDO = 2

    /**
     * Tool id of this panel.
     */
    const val TOOL_ID = "imgly_tool_sprite_duration"

    private val LAYOUT = R.layout.imgly_panel_tool_sprite_duration
  }
}
