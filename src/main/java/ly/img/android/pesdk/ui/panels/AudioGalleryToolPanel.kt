/*
 * Lets the user browse audio tracks by category, preview one and, on leaving, store it as the
 * audio overlay. onAttached builds two adapters: one for the configured category list and one for
 * the songs. It then clicks the first category itself so the song list fills. onItemClick either
 * swaps the song list for a category or toggles a track, which mutes the video and feeds the
 * preview player. onBeforeDetach stops the preview, writes the chosen track into the overlay
 * settings unless changes are reverted, and clears the selection. Category removals trigger a
 * delayed reselect, and onDetached unregisters that callback.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.widgets.DraggableExpandView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * Tool panel to choose an audio file.
 */
public open class AudioGalleryToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback {
    private val uiConfig = stateHandler[UiConfigAudio::class]
    private val menuState = stateHandler[UiStateMenu::class]
    private val videoState = stateHandler[VideoState::class]
    private val assetConfig = stateHandler[AssetConfig::class]
    private val trimSettings = stateHandler[TrimSettings::class]
    private val uiStateAudio = stateHandler[UiStateAudio::class]
    private val audioComposition = stateHandler[AudioOverlaySettings::class]
    /**
     * Nullable because the layout may lack this view; the show animator then animates
     * audioListView in its place.
     */
    private var expandView: DraggableExpandView? = null
    /**
     * These lateinit views and adapters are set in preAttach and onAttached, so click and list
     * callbacks must not run before attach.
     */
    private lateinit var audioListView: RecyclerView
    private lateinit var categoryListView: RecyclerView
    private lateinit var categoryListAdapter: DataSourceListAdapter
    private lateinit var audioListAdapter: DataSourceListAdapter
    /**
     * Owned by this panel; it is stopped in onBeforeDetach, and the host's app lifecycle events
     * reach it through onAppPause, onAppResume and onAppStop.
     */
    private val previewPlayer = AudioSourcePlayer()

    override fun getLayoutResource(): Int {
        return LAYOUT
    }

    final override fun feature(): Feature {
        return Feature.AUDIO
    }

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        expandView = view.findViewById<DraggableExpandView>(R.id.expandView)
        audioListView = view.findViewById<RecyclerView>(R.id.songList)
        categoryListView = view.findViewById<RecyclerView>(ly.img.android.pesdk.ui.R.id.optionList)
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        val audioTrackLists = uiConfig.audioTrackLists

        // The registration lets the removal callbacks below react to category changes; onDetached
        // undoes it.
        audioTrackLists.addCallback(this)

        categoryListAdapter = DataSourceListAdapter()
        categoryListAdapter.setData(audioTrackLists)
        categoryListAdapter.setOnItemClickListener(this)
        categoryListView.adapter = categoryListAdapter

        audioListAdapter = DataSourceListAdapter()
        audioListAdapter.setOnItemClickListener(this)
        audioListView.adapter = audioListAdapter

        // Takes the first entry that is a category item and skips any other item kinds in the
        // list; with none, the song list stays empty.
        val selected = categoryListAdapter.data.firstOrNull { it is AudioTrackCategoryItem }
        if (selected != null) {
            // The dispatched click runs onItemClick, which loads that category's tracks and opens
            // the expand view.
            categoryListAdapter.dispatchOnItemClick(selected)
            categoryListAdapter.setSelection(selected)
            categoryListView.post {
                // Posted so the previously chosen track is highlighted only after the song list
                // has been populated.
                audioListAdapter.setSelection(uiStateAudio.selectedAudioTrack)
            }
        }
    }

    override fun createShowAnimator(panelView: View): Animator? {
        val set = AnimatorSet()
        val expandView: ViewGroup = this.expandView ?: audioListView

        // The category list rises from its full height and the expand view from half its height,
        // so a 400 px expand view starts 200 px lower.
        set.playTogether(
            ObjectAnimator.ofFloat(categoryListView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(categoryListView, "translationY", categoryListView.height.toFloat(), 0f),

            ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(expandView, "translationY", expandView.height / 2.toFloat(), 0f)
        )

        set.addListener(SetHardwareAnimatedViews(categoryListView, expandView))
        set.duration = 300L
        return set
    }


    /**
     * The whole panel fades out and slides down by the song list's height.
     */
    override fun createExitAnimator(panelView: View): Animator? {
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
            ObjectAnimator.ofFloat(panelView, "translationY", 0f, audioListView.height.toFloat())
        )
        set.addListener(SetHardwareAnimatedViews(panelView))
        set.duration = 300L
        return set
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        // The preview is silenced first so no sound continues after the panel closes.
        previewPlayer.setAudioSource(null)
        previewPlayer.stop()

        if (!revertChanges) {
            // When no track is selected, this assigns null to the overlay.
            audioComposition.audioOverlay = uiStateAudio.selectedAudioTrack?.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))
        }

        uiStateAudio.selectedAudioTrack = null

        // When reverting, an overlay set earlier can remain, and then the video is rewound instead
        // of opening the main menu.
        if (audioComposition.audioOverlay == null) {
            menuState.openMainMenu()
        } else {
            videoState.seekTimeInNano = 0L
        }
        // Undoes the mute applied when a track was picked for preview.
        trimSettings.isMuted = false
        return super.onBeforeDetach(panelView, revertChanges)
    }

    /**
     * Remembers the last clicked track so a second click on it deselects. It starts as null even
     * when a track was restored in onAttached.
     */
    private var selectedEntry: AbstractIdItem? = null

    override fun onItemClick(entity: AbstractIdItem?) {
        if (entity is AudioTrackCategoryItem) {
            // The stored index is compared with removed positions in listItemRemoved and
            // listItemsRemoved.
            uiStateAudio.selectedCategory = categoryListAdapter.getPosition(entity)
            audioListView.scrollToPosition(0)
            audioListAdapter.setData(entity.audioTrackList)

            // Posted so the view opens after the new data has been handed to the adapter.
            expandView?.post { expandView?.open() }
        } else if (entity is AudioTrackItem) {
            // Clicking the same track again clears the selection and stops the preview, but leaves
            // the video muted until detach.
            if (selectedEntry == entity) {
                audioListView.post { audioListAdapter.setSelection(null as DataSourceInterface?) }
                selectedEntry = null
                previewPlayer.setAudioSource(null)
                uiStateAudio.selectedAudioTrack = null
            } else {
                selectedEntry = entity
                trimSettings.isMuted = true
                uiStateAudio.selectedAudioTrack = entity
                // If the asset map has no matching track data, the source becomes null and nothing
                // plays.
                previewPlayer.setAudioSource(entity.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))?.getAudioSource())
            }
        }
    }

    public fun onAppPause() {
        previewPlayer.onAppPause()
    }

    public fun onAppResume() {
        previewPlayer.onAppResume()
    }

    public fun onAppStop() {
        previewPlayer.onAppStop()
    }

    override fun listItemAdded(data: MutableList<*>, index: Int) {

    }

    override fun listItemsAdded(data: MutableList<*>, from: Int, to: Int) {

    }

    override fun beforeListItemRemoved(data: MutableList<*>, index: Int) {

    }

    override fun listItemRemoved(data: MutableList<*>, index: Int) {
        // Reselect the category once the list has settled if the selected one was removed
        audioListView.postDelayed({
            // With category 2 selected and index 2 removed, the entry that moved into index 2 is
            // clicked and selected 100 ms later.
            if (uiStateAudio.selectedCategory == index) {
                categoryListAdapter.dispatchOnItemClick(index)
                categoryListAdapter.setSelection(index)
            }
        }, 100)
    }

    override fun beforeListItemsRemoved(data: MutableList<*>, from: Int, to: Int) {

    }

    override fun listItemsRemoved(data: MutableList<*>, from: Int, to: Int) {
        audioListView.postDelayed({
            // The end bound is exclusive: for from 1 and to 3, selected indices 1 and 2 trigger a
            // reselect of whatever now sits at that index.
            if (uiStateAudio.selectedCategory in from until to) {
                categoryListAdapter.dispatchOnItemClick(uiStateAudio.selectedCategory)
                categoryListAdapter.setSelection(uiStateAudio.selectedCategory)
            }
        }, 100)
    }

    override fun listItemChanged(data: MutableList<*>, index: Int) {

    }

    override fun listInvalid(data: MutableList<*>) {

    }

    /**
     * Pairs with addCallback in onAttached so the config list stops calling a detached panel.
     */
    override fun onDetached() {
        uiConfig.audioTrackLists.removeCallback(this)
    }
    /**
     * Returns no settings classes.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = emptyArray()

    override fun isCancelable(): Boolean = true

    companion object {
        /**
         * The layout returned by getLayoutResource.
         */
        private val LAYOUT = R.layout.imgly_panel_tool_audio_gallery
        const val TOOL_ID = "imgly_tool_audio_gallery"
    }
}
