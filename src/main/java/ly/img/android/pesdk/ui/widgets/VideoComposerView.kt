/*
 * A horizontal list that shows the parts of a video composition as thumbnails, optionally followed
 * by an add tile, and lets the user reorder the parts by dragging. On attach it wraps the live
 * parts list of VideoCompositionSettings in a DataSourceListAdapter. A click on a part selects it
 * in VideoState and opens the trim sub tool. A click on the add tile opens the video library
 * panel, or falls back to the system video picker and appends the picked videos. During a drag
 * only the adapter is told about moves; the composition list is changed once, in clearView, when
 * the gesture ends.
 */
package ly.img.android.pesdk.ui.widgets

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ly.img.android.PESDK
import ly.img.android.SourceType
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.DelegateWrapperList
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.VideoLibraryToolPanel
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder
import ly.img.android.pesdk.utils.DownloadUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

@Suppress("NO_REFLECTION_IN_CLASS_PATH")
class VideoComposerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalListView(context, attrs, defStyleAttr) {

    // region STATE MODELS
    private val menuState by stateHandlerResolve<UiStateMenu>()
    private val videoState by stateHandlerResolve<VideoState>()
    /**
     * The list shown by the adapter is this object's videos list itself, so any change made
     * through these settings shows up only after a notify call on listAdapter.
     */
    internal val videoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()
    // endregion

    /**
     * The [DataSourceListAdapter] that holds the video items.
     */
    internal var listAdapter = DataSourceListAdapter()

    /**
     * Any two VideoAddItem instances are equal, since equals compares only the class and hashCode
     * is fixed at 0. The item has no state, so CREATOR simply builds a fresh one.
     */
    class VideoAddItem : AbstractItem("Video1") {

        override val isSelectable = false
        override fun getViewHolderClass() = VideoItemViewHolder::class.java
        override fun getLayout() = R.layout.imgly_list_item_video_add
        override fun hashCode() = 0

        override fun equals(other: Any?): Boolean = javaClass == other?.javaClass

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<VideoAddItem> {
                override fun createFromParcel(source: Parcel) = VideoAddItem()

                override fun newArray(size: Int) = arrayOfNulls<VideoAddItem>(size)
            }
        }

    }

    /**
     * An item that is hold in the Adapter to identify a video thump.
     */
    class VideoItem(val video: CompositionPart) : AbstractItem(null, video.videoSource.getThumbnailImageSource()) {

        override fun getLayout() = R.layout.imgly_list_item_video_thump

        /**
         * Equality and hash both come from the wrapped part's video source, so two items wrapping
         * parts with equal sources count as the same item.
         */
        override fun hashCode() = video.videoSource.hashCode()


        override fun equals(other: Any?): Boolean {
            return this.video.videoSource == (other as? VideoItem)?.video?.videoSource
        }


        /**
         * @see Object.toString
         */
        override fun toString(): String {
            return name ?: "unknown"
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<VideoItem> {
                override fun createFromParcel(parcel: Parcel): VideoItem {
                    throw NotImplementedError()
                }

                override fun newArray(size: Int): Array<VideoItem?> = arrayOfNulls(size)
            }
        }

        override fun getViewHolderClass() = VideoItemViewHolder::class.java
        override val isSelectable = true

    }

    class VideoItemViewHolder(v: View) : DefaultViewHolder(v) {

        /**
         * This is set only when the bound item is a VideoItem. The add tile uses this holder class
         * too, and for it the field stays null.
         */
        var data : VideoItem? = null

        override fun bindData(data: AbstractItem) {
            super.bindData(data)
            this.data = data as? VideoItem
        }

    }

    /**
     * Lazily created helper for drag & drop reordering, attached to this view.
     */
    private val itemTouchHelper: SingletonReference<ItemTouchHelper> =
            SingletonReference {
                val itemTouchHelper = ItemTouchHelper(TouchCallback())
                itemTouchHelper.attachToRecyclerView(this)
                itemTouchHelper
            }

    /**
     * The config is read here, before posting. The stateHandler parameter is assumed to be
     * non-null, and the code throws if it is null.
     */
    override fun onAttachedToUI(stateHandler: StateHandler?) {
        super.onAttachedToUI(stateHandler)

        val allowAddVideoClips = stateHandler!![UiConfigComposition::class].allowAddVideoClips
        // The adapter and touch setup run later from the view's message queue, not inside this
        // attach call.
        post {
            // The list wraps the live videos list. Each part is shown as a VideoItem, and when
            // adding is allowed one VideoAddItem follows the parts.
            setListAdapter(DelegateWrapperList(
                    videoCompositionSettings.videos,
                    { VideoItem(it) },
                    if (allowAddVideoClips) 1 else 0,
                    { VideoAddItem() })
            )
            itemTouchHelper.value.attachToRecyclerView(this)
            itemAnimator = DefaultItemAnimator()
        }
    }


    /**
     * Set the list content.
     */
    private fun setListAdapter(data: List<DataSourceInterface>) {
        // A new adapter is built on each call, so the click listener below is always set on the
        // instance that is currently installed.
        listAdapter = DataSourceListAdapter()
        listAdapter.setData(data)
        adapter = listAdapter

        listAdapter.setOnItemClickListener {
            when (it) {
                is VideoAddItem -> {
                    addVideoAction()
                }
                is VideoItem -> {
                    // The chosen part is stored as the selected part first, and only then is the
                    // trim sub tool opened.
                    videoState.selectedPart = it.video
                    menuState.openSubTool("imgly_tool_composition_trim")
                }
            }
        }
    }

    /**
     * This returns true only when the library panel opened. A NoClassDefFoundError, raised when
     * the panel class can't be loaded, is turned into false so that the caller falls back to the
     * system picker.
     */
    fun tryToOpenLibrary(): Boolean {
        return try {
            VideoLibraryToolPanel.openIfEnabled(stateHandler)
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    protected fun addVideoAction() {
        if (tryToOpenLibrary()) {
            return
        }
        (context as ImgLyContext).activity.let { activity ->
            val intent = Intent(Intent.ACTION_PICK)
            // This asks for any app that can pick video content, with several picks allowed in one
            // go.
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*"))
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            try {
                activity.getActivityResult(intent) { resultCode, data: Intent? ->
                    if (data == null) {
                        return@getActivityResult
                    }
                    // Only RESULT_OK is handled; a cancel or any other code adds nothing.
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            val parts = ArrayList<VideoPart>()
                            val clipData = data.clipData

                            // With several picks the URIs arrive in clipData, and with one pick
                            // they arrive in data. Each URI is downloaded if needed and kept only
                            // if it is detected as a video. In the multi case, non-video items are
                            // dropped without a message. For example, picking two videos and one
                            // image adds two parts.
                            if (clipData != null) {
                                val itemCount = clipData.itemCount
                                for (index in 0 until itemCount) {
                                    var uri : Uri? = clipData.getItemAt(index).uri
                                    uri = uri?.let { DownloadUtils.downloadIfNeeded(stateHandler, it) }
                                    if (uri != null && SourceType.detectTypeSafe(uri) == SourceType.VIDEO) {
                                        // adding the uri to video parts
                                        parts.add(VideoPart(uri))
                                    }
                                }
                            } else {
                                var uri : Uri? = data.data
                                uri = uri?.let { DownloadUtils.downloadIfNeeded(stateHandler, it) }
                                // In the single case, a URI that is missing or not a video shows
                                // the unknown source toast instead.
                                if (uri != null && SourceType.detectTypeSafe(uri) == SourceType.VIDEO) {
                                    parts.add(VideoPart(uri))
                                } else {
                                    Toast.makeText(PESDK.getAppContext(),
                                            ly.img.android.R.string.imgly_unknown_source_from_gallery,
                                            Toast.LENGTH_LONG).show()
                                }
                            }

                            // The parts are appended and the adapter is refreshed together on the
                            // main thread, so the wrapped list and the shown rows change in one
                            // step.
                            ThreadUtils.syncWithMainThread {
                                parts.forEach {
                                    videoCompositionSettings.addCompositionPart(it)
                                }
                                listAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            } catch (e: ActivityNotFoundException) {
                // This runs when no activity on the device can handle the pick request.
                Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_no_gallery_found, Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onDetachedFromUI(stateHandler: StateHandler?) {
        super.onDetachedFromUI(stateHandler)

        // Release the ItemTouchHelper that attach it self to this view
        itemTouchHelper.destroy {
            it.attachToRecyclerView(null)
        }

        listAdapter.setOnItemClickListener(null)
    }

    /**
     * Drags may go left, right, start or end. Swipe flags are 0, so swiping is off and onSwiped is
     * never needed.
     */
    inner class TouchCallback : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.START or ItemTouchHelper.END,
            0) {
        /**
         * This is the last holder that accepted a move in the current gesture. If it is null, no
         * move took place, and clearView skips the write-back.
         */
        private var latestTarget: RecyclerView.ViewHolder? = null

        fun startDrag(viewHolder: RecyclerView.ViewHolder) {
            latestTarget = null
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val adapterPosition = viewHolder.adapterPosition
            val adapterPositionTarget = target.adapterPosition
            // Both positions must be at most itemCount - 2, which is every row except the last.
            // With three parts and the add tile, itemCount is 4, so positions 0 to 2 may move and
            // the tile at 3 may not. Only the adapter is notified here; the parts list is left
            // unchanged.
            if (adapterPosition <= listAdapter.itemCount - 2 && adapterPositionTarget <= listAdapter.itemCount - 2) {
                val vhBase = unwrapViewHolder(viewHolder)
                val from = vhBase as? VideoItemViewHolder
                val to = unwrapViewHolder(target) as? VideoItemViewHolder
                if (from != null && to != null) {
                    latestTarget = target
                    listAdapter.notifyItemMoved(adapterPosition, adapterPositionTarget)
                    return true
                }
            }
            // A refused move also cancels any pending long press on the view.
            cancelLongPress()
            return false
        }


        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // The last row gets no drag directions, using the same itemCount - 2 bound as onMove.
            return if (viewHolder.adapterPosition <= listAdapter.itemCount - 2) {
                super.getDragDirs(recyclerView, viewHolder)
            } else {
                0
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (latestTarget == null) {
                return
            }
            // After the moves, the dragged holder's adapter position is its final slot. For
            // example, dragging the first of three parts to the end gives moves 0→1 and 1→2, then
            // a move of that part to index 2.
            val currentIndex = viewHolder.adapterPosition
            if (currentIndex <= listAdapter.itemCount - 2) {

                val from = unwrapViewHolder(viewHolder) as? VideoItemViewHolder
                val to = unwrapViewHolder(latestTarget!!) as? VideoItemViewHolder

                if (from != null && to != null) {

                    // The move runs while a read lock on the part list is held. The finally block
                    // releases the lock even if the move throws.
                    videoCompositionSettings.acquirePartListReadLock()
                    try {
                        (from as? VideoItemViewHolder)?.data?.video?.also {
                            videoCompositionSettings.moveCompositionParts(it, currentIndex)
                            // Every row is rebound from the reordered list, which replaces the
                            // temporary order made by the notifyItemMoved calls.
                            listAdapter.notifyDataSetChanged()
                        }
                    } finally {
                        videoCompositionSettings.releasePartListReadLock()
                    }
                }
            }

            // The target is reset so that the next gesture starts with no recorded move.
            latestTarget = null
        }

        override fun interpolateOutOfBoundsScroll(recyclerView: RecyclerView, viewSize: Int, viewSizeOutOfBounds: Int, totalSize: Int, msSinceStartScroll: Long): Int {
            // The auto-scroll step is a tenth of the distance past the edge, whatever the elapsed
            // time. For example, 50 px out of bounds scrolls 5 px.
            return viewSizeOutOfBounds / 10
        }
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        return super.onDragEvent(event)
    }
}
