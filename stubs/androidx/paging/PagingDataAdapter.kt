// Stand-in for androidx.paging's PagingDataAdapter (paging 3 is not served here): only what this
// project calls, written small. Submitted data replaces the shown list wholesale, without diffing.
package androidx.paging

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A RecyclerView adapter showing [PagingData]: the first page is loaded when the data is submitted,
 * the next one when an item near the end is bound. Use it on the main thread.
 */
abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
  @Suppress("UNUSED_PARAMETER") diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {

  private val items = ArrayList<T>()
  private var pagingData: PagingData<T>? = null
  private var nextKey: Any? = null
  private var loading = false
  private var scope: CoroutineScope? = null
  private var submitJob: Job? = null

  private val loadStates = MutableStateFlow(NOTHING_LOADED)

  /** The load states, each time they change. */
  val loadStateFlow: Flow<CombinedLoadStates> = loadStates

  override fun getItemCount() = items.size

  /** The item at [position]; one near the end loads the next page. */
  protected fun getItem(position: Int): T? {
    val config = pagingData?.config
    if (config != null && position >= items.size - config.prefetchDistance) loadNext(refresh = false)
    return items.getOrNull(position)
  }

  /** Shows [pagingData] from its first page on; suspends until other data is submitted. */
  suspend fun submitData(pagingData: PagingData<T>) {
    submitJob?.cancel()
    coroutineScope {
      submitJob = coroutineContext[Job]
      scope = this
      this@PagingDataAdapter.pagingData = pagingData
      val removed = items.size
      items.clear()
      notifyItemRangeRemoved(0, removed)
      loading = false
      loadStates.value = NOTHING_LOADED
      load(pagingData, refresh = true)
      awaitCancellation()
    }
  }

  /** Loads the page that failed again. */
  fun retry() {
    val states = loadStates.value
    when {
      states.refresh is LoadState.Error -> loadNext(refresh = true)
      states.append is LoadState.Error -> loadNext(refresh = false)
    }
  }

  private fun loadNext(refresh: Boolean) {
    val data = pagingData ?: return
    val appendState = loadStates.value.append
    if (loading || (!refresh && (appendState.endOfPaginationReached || appendState is LoadState.Error))) return
    loading = true
    // Dispatched (not run at once), as this may be called while the list is laid out.
    scope?.launch(Dispatchers.Main) { load(data, refresh) }
  }

  private suspend fun load(data: PagingData<T>, refresh: Boolean) {
    loading = true
    setState(refresh, LoadState.Loading)
    val result = try {
      data.source.load(
        PagingSource.LoadParams(
          if (refresh) data.initialKey else nextKey,
          if (refresh) data.config.initialLoadSize else data.config.pageSize
        )
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      PagingSource.LoadResult.Error(e)
    }
    if (data !== pagingData) return
    loading = false
    when (result) {
      is PagingSource.LoadResult.Page -> {
        val start = items.size
        items.addAll(result.data)
        notifyItemRangeInserted(start, result.data.size)
        nextKey = result.nextKey
        loadStates.value = loadStates.value.copy(
          refresh = if (refresh) LoadState.NotLoading(false) else loadStates.value.refresh,
          append = LoadState.NotLoading(result.nextKey == null)
        )
      }
      is PagingSource.LoadResult.Error -> setState(refresh, LoadState.Error(result.throwable))
    }
  }

  private fun setState(refresh: Boolean, state: LoadState) {
    loadStates.value = if (refresh) loadStates.value.copy(refresh = state) else loadStates.value.copy(append = state)
  }

  private companion object {
    val NOTHING_LOADED = CombinedLoadStates(LoadState.NotLoading(false), LoadState.NotLoading(false), LoadState.NotLoading(false))
  }
}
