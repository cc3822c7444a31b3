package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.view.View
import kotlin.math.roundToInt
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Empty space in an option bar: by default as wide as an option, or [sizeInDp] wide.
 */
open class SpaceItem : OptionItem {
    private val sizeInDp: Int

    @JvmOverloads
    constructor(sizeInDp: Int = -1) : super(NO_ID, null as String?, null) {
        this.sizeInDp = sizeInDp
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        sizeInDp = parcel.readInt()
    }

    override fun getLayout(): Int = R.layout.imgly_list_item_space

    override fun getViewHolderClass() = ViewHolder::class.java

    override val isSelectable: Boolean
        get() = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(sizeInDp)
    }

    class ViewHolder(v: View) : DataSourceListAdapter.DataSourceViewHolder<SpaceItem>(v) {
        private val layoutWidth = v.layoutParams.width

        override fun bindData(data: SpaceItem) {
            val width = if (data.sizeInDp >= 0) (data.sizeInDp * itemView.resources.displayMetrics.density).roundToInt() else layoutWidth
            if (itemView.layoutParams.width != width) {
                itemView.layoutParams = itemView.layoutParams.also { it.width = width }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = creator { SpaceItem(it) }

        /** Replaces the content of [list] with the [groups], see the extension of the same name. */
        fun fillListSpacedByGroups(list: MutableList<OptionItem>, groups: List<List<OptionItem?>>) =
            list.fillListSpacedByGroups(groups)

        /**
         * Replaces the content with the items of the groups (nulls left out), a [SpaceFillItem]
         * between two groups. The first and the last group are padded with [SpaceItem]s to the same
         * width, so that the groups between them sit in the middle.
         */
        @JvmName("fillSpacedByGroups")
        fun MutableList<OptionItem>.fillListSpacedByGroups(groups: List<List<OptionItem?>>) {
            val items = groups.map { it.filterNotNull() }
            val edgeSize = if (items.size > 1) maxOf(items.first().size, items.last().size) else 0
            val result = ArrayList<OptionItem>()
            items.forEachIndexed { i, group ->
                if (i > 0) result.add(SpaceFillItem(1))
                if (i > 0 && i == items.lastIndex) repeat(edgeSize - group.size) { result.add(SpaceItem()) }
                result.addAll(group)
                if (i == 0 && items.size > 1) repeat(edgeSize - group.size) { result.add(SpaceItem()) }
            }
            if (this is DataSourceArrayList<OptionItem>) {
                set(result)
            } else {
                clear()
                addAll(result)
            }
        }
    }
}
