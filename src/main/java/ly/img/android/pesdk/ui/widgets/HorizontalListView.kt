package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter

/**
 * A list of items in one scrollable row, as the tool panels show their options. Inside the editor
 * it is registered for the editor's events while it is attached.
 */
open class HorizontalListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), StateHandlerBindable {

    private var boundStateHandler: StateHandler? = null

    override var stateHandler: StateHandler
        get() = boundStateHandler ?: StateHandler.findInViewContext(context).also { boundStateHandler = it }
        set(value) {
            boundStateHandler = value
        }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /** The editor's state handler, or null outside of an editor. */
    private fun findStateHandler(): StateHandler? = try {
        stateHandler
    } catch (e: StateHandler.StateHandlerNotFoundException) {
        null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val handler = findStateHandler()
        handler?.registerSettingsEventListener(this)
        onAttachedToUI(handler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val handler = findStateHandler()
        handler?.unregisterSettingsEventListener(this)
        onDetachedFromUI(handler)
    }

    /** The list is shown; [stateHandler] is null outside of an editor. */
    open fun onAttachedToUI(stateHandler: StateHandler?) {}

    open fun onDetachedFromUI(stateHandler: StateHandler?) {}

    /** Turns the animations of added, moved and removed items on or off. */
    fun setAnimated(animated: Boolean) {
        itemAnimator = if (animated) DefaultItemAnimator() else null
    }

    /** The adapter's own view holder behind a view holder of this list, or null for a foreign one. */
    protected fun unwrapViewHolder(viewHolder: ViewHolder?): DataSourceListAdapter.DataSourceViewHolder<*>? =
        viewHolder as? DataSourceListAdapter.DataSourceViewHolder<*>

    /** Scrolls just far enough that [item] is fully visible, if the adapter holds it. */
    fun scrollItemToVisibleArea(item: DataSourceInterface?) {
        val position = (adapter as? DataSourceListAdapter)?.getPosition(item) ?: -1
        if (position >= 0) smoothScrollToPosition(position)
    }
}
