package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A list that shows the items of a [source] list that pass a [filter], and follows the source's
 * changes.
 */
open class FilteredDataSourceList<T> : DataSourceArrayList<T>() {
    fun interface Filter<T> {
        /** True if the item is to be shown. */
        fun writeItem(item: T): Boolean
    }

    private val binding = FilterBinding(this)

    var source: DataSourceArrayList<T>?
        get() = binding.source
        set(value) {
            binding.source = value
        }

    var filter: Filter<T>?
        get() = binding.filter
        set(value) {
            binding.filter = value
        }

    /** Filters the source anew, after a change that the filter depends on. */
    fun invalidateWrapperList() = binding.update()
}

/** Keeps [target] filled with the items of [source] that pass [filter]. */
internal class FilterBinding<T>(private val target: DataSourceArrayList<T>) : DataSourceArrayList.Callback {
    var source: DataSourceArrayList<T>? = null
        set(value) {
            field?.removeCallback(this)
            field = value
            value?.addCallback(this)
            update()
        }

    var filter: FilteredDataSourceList.Filter<T>? = null
        set(value) {
            field = value
            update()
        }

    fun update() {
        val filter = filter
        target.set(source?.filter { filter == null || filter.writeItem(it) } ?: emptyList())
    }

    override fun listInvalid(data: List<*>) = update()
    override fun listItemChanged(data: List<*>, index: Int) = update()
    override fun listItemAdded(data: List<*>, index: Int) = update()
    override fun listItemsAdded(data: List<*>, from: Int, to: Int) = update()
    override fun beforeListItemRemoved(data: List<*>, index: Int) {}
    override fun listItemRemoved(data: List<*>, index: Int) = update()
    override fun beforeListItemsRemoved(data: List<*>, from: Int, to: Int) {}
    override fun listItemsRemoved(data: List<*>, from: Int, to: Int) = update()
}
