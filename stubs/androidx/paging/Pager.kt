// Stand-in for androidx.paging's Pager, PagingConfig and PagingData (paging 3 is not served here):
// only what this project calls, written small.
package androidx.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Page sizes: the first page is [initialLoadSize] items, later ones [pageSize]; the next page is loaded when an item within [prefetchDistance] of the end is shown. */
class PagingConfig(
  val pageSize: Int,
  val prefetchDistance: Int = pageSize,
  val initialLoadSize: Int = pageSize * 3
)

/** A list that is loaded page by page from a [PagingSource]; give it to a [PagingDataAdapter]. */
class PagingData<T : Any> internal constructor(
  internal val config: PagingConfig,
  internal val initialKey: Any?,
  internal val source: PagingSource<Any, T>
)

/** Makes [PagingData] from a new source of [pagingSourceFactory] for each collector of [flow]. */
class Pager<Key : Any, Value : Any>(
  private val config: PagingConfig,
  private val initialKey: Key? = null,
  private val pagingSourceFactory: () -> PagingSource<Key, Value>
) {
  @Suppress("UNCHECKED_CAST")
  val flow: Flow<PagingData<Value>> = flow {
    emit(PagingData(config, initialKey, pagingSourceFactory() as PagingSource<Any, Value>))
  }
}
