/*
 * Lets the user pick video clips, either from configured categories or from the device gallery,
 * and appends each chosen clip to the video composition as a VideoPart. preAttach finds the views.
 * onAttached then connects one DataSourceListAdapter to the category list and another to the clip
 * grid, and reselects the category whose index UiStateVideoLibrary saved. Clicking a category
 * fills the grid. Clicking a clip or the add item runs the source through
 * DownloadUtils.downloadIfNeeded, adds the part on the main thread and accepts the menu. The panel
 * also listens to the configured clip lists, so removing the selected category triggers a fresh
 * selection.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import ly.img.android.Feature
import ly.img.android.PESDK
import ly.img.android.SourceType
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateVideoLibrary
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.VideoClipAddItem
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem
import ly.img.android.pesdk.ui.panels.item.VideoClipItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.utils.IntentUtils
import ly.img.android.pesdk.ui.video_library.R
import ly.img.android.pesdk.ui.widgets.DraggableExpandView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.DownloadUtils
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * One instance is the click listener for both adapters, so onItemClick has to tell categories,
 * clips and the add item apart by type. It is also the list callback registered in onAttached.
 */
open class VideoLibraryToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback {
    private val uiConfig: UiConfigVideoLibrary = stateHandler[UiConfigVideoLibrary::class]
    private val menuState: UiStateMenu = stateHandler[UiStateMenu::class]
    /**
     * Every clip this panel accepts ends up here through addCompositionPart.
     */
    internal val videoComposition: VideoCompositionSettings = stateHandler[VideoCompositionSettings::class]
    private val uiStateVideoLibrary: UiStateVideoLibrary = stateHandler[UiStateVideoLibrary::class]
    /**
     * Nullable because the layout may not contain R.id.expandView. Callers use safe calls, and
     * createShowAnimator falls back to the grid.
     */
    private var expandView: DraggableExpandView? = null
    /**
     * These lateinit views are assigned in preAttach, which must run before onAttached or the
     * animators read them.
     */
    private lateinit var videoListView: RecyclerView
    private lateinit var videoListAdapter: DataSourceListAdapter
    private lateinit var categoryListView: RecyclerView
    private lateinit var categoryListAdapter: DataSourceListAdapter

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        expandView = view.findViewById<DraggableExpandView>(R.id.expandView)
        videoListView = view.findViewById<RecyclerView>(R.id.grid)
        categoryListView = view.findViewById<RecyclerView>(ly.img.android.pesdk.ui.R.id.optionList)
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        // Add callback
        val videoClipLists: DataSourceIdItemList<AbstractIdItem> = uiConfig.videoClipLists
        // Unregistered in onDetached. Until then the remove callbacks below keep posting
        // reselections to the grid.
        videoClipLists.addCallback(this)
        categoryListAdapter = DataSourceListAdapter()
        categoryListAdapter.setData(videoClipLists)
        categoryListAdapter.setOnItemClickListener(this)
        categoryListView.adapter = categoryListAdapter
        videoListAdapter = DataSourceListAdapter()
        videoListAdapter.setOnItemClickListener(this)
        videoListView.adapter = videoListAdapter
        val items: List<DataSourceInterface> = categoryListAdapter.getData()

        // getOrNull gives null for a saved index outside the list, such as -1 or an index beyond
        // the end after the lists shrank.
        @Suppress("UNCHECKED_CAST") var selectedCategory: DataSourceInterface? =
            items.getOrNull(uiStateVideoLibrary.selectedCategory) as DataSourceInterface?
        if (selectedCategory == null) {
            // Falls back to the first VideoClipCategoryItem. If there is none, nothing is selected
            // and the grid stays empty.
            selectedCategory =
                categoryListAdapter.getData().firstOrNull { it is VideoClipCategoryItem } as DataSourceInterface?
        }
        if (selectedCategory != null) {
            // Dispatching the click goes through onItemClick, which stores the index and loads the
            // grid. setSelection only highlights the entry.
            categoryListAdapter.dispatchOnItemClick(selectedCategory)
            categoryListAdapter.setSelection(selectedCategory)
        }
    }

    override fun onDetached() {
        uiConfig.videoClipLists.removeCallback(this)
    }

    /**
     * Both views fade in over 300 ms. The category list rises from its own full height, and the
     * expand view (or the grid) rises from half of its height.
     */
    override fun createShowAnimator(panelView: View): Animator {
        val set = AnimatorSet()
        // Without an expand view the video grid itself is animated
        val expandView: ViewGroup = this.expandView ?: videoListView
        set.playTogether(
            ObjectAnimator.ofFloat(categoryListView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(categoryListView, "translationY", categoryListView.height.toFloat(), 0f),
            ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(expandView, "translationY", expandView.height / 2f, 0f),
        )
        set.addListener(SetHardwareAnimatedViews(categoryListView, expandView))
        set.duration = 300
        return set
    }

    /**
     * Fades the whole panel out and slides it down by the grid's height, not by the panel's own
     * height.
     */
    override fun createExitAnimator(panelView: View): Animator {
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
            ObjectAnimator.ofFloat(panelView, "translationY", 0f, videoListView.height.toFloat()),
        )
        set.addListener(SetHardwareAnimatedViews(panelView))
        set.duration = 300
        return set
    }

    /**
     * Opens the picker from IntentUtils.getVideoPickerIntent(true) and handles the result in a
     * callback. toolView's context must be an ImgLyContext, or the cast throws.
     */
    protected fun addVideoAction() {
        val context: Context = toolView.getContext()
        val activity: ImgLyActivity = (context as ImgLyContext).activity
        val intent: Intent = IntentUtils.getVideoPickerIntent(true)
        try {
            activity.getActivityResult(intent) { resultCode, resultIntent ->
                if (resultIntent == null) {
                    return@getActivityResult
                }
                if (resultCode == Activity.RESULT_OK) {
                    val videoClipList: MutableList<VideoPart> = ArrayList()
                    // When several items are picked they arrive as ClipData. Each URI is
                    // downloaded if needed and kept only if detected as VIDEO. Items that are not
                    // videos are dropped without a toast.
                    val clipData: ClipData? = resultIntent.getClipData()
                    if (clipData != null) {
                        for (index in 0 until clipData.getItemCount()) {
                            val item: ClipData.Item = clipData.getItemAt(index)
                            val source: Uri? = item.getUri()?.let {
                                DownloadUtils.downloadIfNeeded(stateHandler, it)
                            }
                            if (source != null) {
                                val sourceType: SourceType = SourceType.detectTypeSafe(source)
                                if (sourceType === SourceType.VIDEO) {
                                    videoClipList.add(VideoPart(source))
                                }
                            }
                        }
                    } else {
                        // When a single item is picked it arrives through getData. If it is
                        // missing or is not a video, a toast is shown, but close below still runs
                        // with an empty list.
                        var source: Uri? = resultIntent.getData()
                        if (source != null) {
                            source = DownloadUtils.downloadIfNeeded(stateHandler, source)
                        }
                        if (source != null && SourceType.detectTypeSafe(source) === SourceType.VIDEO) {
                            videoClipList.add(VideoPart(source))
                        } else {
                            Toast.makeText(
                                PESDK.getAppContext(),
                                ly.img.android.R.string.imgly_unknown_source_from_gallery,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // Parts are added on the main thread in pick order. For example, picking clips
                    // A, B and C appends A, then B, then C. close follows even when no part was
                    // added.
                    ThreadUtils.syncWithMainThread {
                        for (videoPart in videoClipList) {
                            videoComposition.addCompositionPart(videoPart)
                        }
                    }
                    close()
                }
            }
        } catch (e: ActivityNotFoundException) {
            // Thrown by getActivityResult when no app can handle the picker intent.
            Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_no_gallery_found, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Accepts rather than cancels, so the added parts are kept.
     */
    fun close() {
        menuState.notifyAcceptClicked()
    }

    /**
     * The panel never offers a cancel action; leaving it goes through close.
     */
    override fun isCancelable(): Boolean {
        return false
    }

    /**
     * A null entity or any other item type matches none of the branches and does nothing.
     */
    override fun onItemClick(entity: AbstractIdItem?) {
        if (entity is VideoClipCategoryItem) {
            val position =
                categoryListAdapter.getPosition(entity as DataSourceInterface)
            // Saved so that the next onAttached can restore this category.
            uiStateVideoLibrary.selectedCategory = position
            // Scrolls to the top before swapping data, so a new, shorter category doesn't open at
            // the old offset.
            videoListView.scrollToPosition(0)
            videoListAdapter.setData(entity.getVideoClipList())
            // Posting defers open() until the view's message queue reaches it, after the grid has
            // taken its new data.
            expandView?.post(Runnable { expandView?.open() })
        } else if (entity is VideoClipItem) {
            // The download runs inside the named SequenceRunnable. If it yields no URI, nothing is
            // added and the panel stays open.
            ThreadUtils.SequenceRunnable("LoadVideoClip") {
                val source: Uri? = DownloadUtils.downloadIfNeeded(stateHandler, entity.videoSource.sourceAsUri)
                if (source != null) {
                    ThreadUtils.syncWithMainThread {
                        videoComposition.addCompositionPart(VideoPart(source))
                    }
                    close()
                }
            }.invoke()
        } else if (entity is VideoClipAddItem) {
            addVideoAction()
        }
    }

    override fun beforeListItemRemoved(data: List<*>, index: Int) {}
    /**
     * After 100 ms, if the removed index was the selected one, the item now at that index is
     * selected. For example, with category 2 selected and removed, the entry that was at 3 becomes
     * the selection.
     */
    override fun listItemRemoved(data: List<*>, index: Int) {
        videoListView.postDelayed(Runnable {
            if (uiStateVideoLibrary.selectedCategory == index) {
                categoryListAdapter.dispatchOnItemClick(index)
                categoryListAdapter.setSelection(index)
            }
        }, 100)
    }

    override fun beforeListItemsRemoved(data: List<*>, from: Int, to: Int) {}
    /**
     * The range works like from ≤ selected < to. Removing 1 until 3 with category 2 selected
     * reselects whatever now sits at index 2, while a selection of 3 is left alone.
     */
    override fun listItemsRemoved(data: List<*>, from: Int, to: Int) {
        videoListView.postDelayed(Runnable {
            val selectedCategory: Int = uiStateVideoLibrary.selectedCategory
            if (from <= selectedCategory && selectedCategory < to) {
                categoryListAdapter.dispatchOnItemClick(uiStateVideoLibrary.selectedCategory)
                categoryListAdapter.setSelection(uiStateVideoLibrary.selectedCategory)
            }
        }, 100)
    }

    override fun listItemChanged(data: List<*>, index: Int) {}
    override fun listItemAdded(data: List<*>, index: Int) {}
    override fun listItemsAdded(data: List<*>, from: Int, to: Int) {}
    override fun listInvalid(data: List<*>) {}
    /**
     * Returns an empty array, so this panel declares no settings for history.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> {
        return arrayOf()
    }

    /**
     * Final, so subclasses cannot report a different feature.
     */
    final override fun feature(): Feature {
        return Feature.VIDEO_LIBRARY
    }

    override fun getLayoutResource(): Int {
        return LAYOUT
    }

    companion object {
        const val TOOL_ID: String = "imgly_tool_video_library"
        private val LAYOUT: Int = R.layout.imgly_panel_tool_video_library
        /**
         * Opens the sub tool only when the VIDEO_LIBRARY feature is enabled and at least one clip
         * list entry exists. It returns whether the tool was opened.
         */
        fun openIfEnabled(stateHandler: StateHandler): Boolean {
            if (stateHandler.hasFeature(Feature.VIDEO_LIBRARY)
                && stateHandler[UiConfigVideoLibrary::class].videoClipLists.size > 0
            ) {
                stateHandler[UiStateMenu::class].openSubTool(TOOL_ID)
                return true
            }
            return false
        }
    }
}
