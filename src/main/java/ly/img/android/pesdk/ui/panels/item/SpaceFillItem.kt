/*
 * Carries only a weight, parceled after the OptionItem fields. Sizing is left to its ViewHolder.
 * Once attached to a RecyclerView, the holder recomputes on every layout of that list its weight's
 * share of the width that the padding and the other children leave free.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter

/**
 * Space in an option bar that takes the room the other items leave free, shared among the fill
 * items of the bar by their [weight].
 */
open class SpaceFillItem : OptionItem {
    private val weight: Int

    constructor(weight: Int) : super(NO_ID, null as String?, null) {
        this.weight = weight
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        weight = parcel.readInt()
    }

    override fun getLayout(): Int = R.layout.imgly_list_item_space

    override fun getViewHolderClass() = ViewHolder::class.java

    override val isSelectable: Boolean
        get() = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(weight)
    }

    /** Sizes its view on every layout of the list that shows it. */
    class ViewHolder(v: View) : DataSourceListAdapter.DataSourceViewHolder<SpaceFillItem>(v),
        View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        private var weight = 1
        private var list: RecyclerView? = null

        init {
            v.addOnAttachStateChangeListener(this)
        }

        override fun bindData(data: SpaceFillItem) {
            weight = data.weight
            // The list's next layout calls onLayoutChange, which resizes with the new weight;
            // while detached, list is null and attaching does the sizing.
            list?.requestLayout()
        }

        override fun onViewAttachedToWindow(v: View) {
            // Only a RecyclerView parent is hooked; with any other parent no width is computed.
            list = (v.parent as? RecyclerView)?.also {
                it.addOnLayoutChangeListener(this)
                updateWidth(it)
            }
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Unhooks, so a recycled holder stops resizing for a list it has left.
            list?.removeOnLayoutChangeListener(this)
            list = null
        }

        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            list?.let { updateWidth(it) }
        }

        private fun updateWidth(list: RecyclerView) {
            var usedWidth = 0
            var weights = 0
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                val holder = list.getChildViewHolder(child)
                // Fill holders count only by weight, other children by width plus horizontal
                // margins.
                if (holder is ViewHolder) {
                    weights += holder.weight
                } else {
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    usedWidth += child.width + params.leftMargin + params.rightMargin
                }
            }
            val freeWidth = (list.width - list.paddingLeft - list.paddingRight - usedWidth).coerceAtLeast(0)
            // Example: width 1000, padding 20 a side and others using 660 leave 300; with weights
            // 1 and 2, the weight-2 holder gets 300*2/3 = 200.
            val width = if (weights > 0) freeWidth * weight / weights else 0
            if (itemView.layoutParams.width != width) {
                itemView.layoutParams.width = width
                // Posted, since this can run inside a layout callback; the check above ends the
                // cycle once the width settles.
                itemView.post { itemView.requestLayout() }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = creator { SpaceFillItem(it) }
    }
}
