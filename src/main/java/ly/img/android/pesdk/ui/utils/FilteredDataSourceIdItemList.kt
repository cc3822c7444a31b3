package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A [DataSourceIdItemList] that shows the items of a [source] list that pass a [filter], and
 * follows the source's changes.
 */
open class FilteredDataSourceIdItemList<T> : DataSourceIdItemList<T>() {
    fun interface Filter<T> : FilteredDataSourceList.Filter<T>

    private val binding = FilterBinding(this)

    var source: DataSourceArrayList<T>?
        get() = binding.source
        set(value) {
            binding.source = value
        }

    var filter: FilteredDataSourceList.Filter<T>?
        get() = binding.filter
        set(value) {
            binding.filter = value
        }

    /** Filters the source anew, after a change that the filter depends on. */
    fun invalidateWrapperList() = binding.update()
}
