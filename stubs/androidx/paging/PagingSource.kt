// Stand-in for androidx.paging's PagingSource (paging 3 is not served here): only what this project
// calls, written small.
package androidx.paging

/** Loads pages of [Value]s, each page found by a [Key]. */
abstract class PagingSource<Key : Any, Value : Any> {

  /** What to load: the page of [key] (null: the first page), about [loadSize] items. */
  class LoadParams<Key : Any>(val key: Key?, val loadSize: Int)

  sealed class LoadResult<Key : Any, Value : Any> {
    data class Page<Key : Any, Value : Any>(val data: List<Value>, val prevKey: Key?, val nextKey: Key?) : LoadResult<Key, Value>()

    data class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()
  }

  abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>
}
