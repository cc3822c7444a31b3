// Stand-in for androidx.paging's LoadState and CombinedLoadStates (paging 3 is not served here):
// only what this project calls, written small.
package androidx.paging

/** The state of loading pages at one end of the list. */
sealed class LoadState(val endOfPaginationReached: Boolean) {
  class NotLoading(endOfPaginationReached: Boolean) : LoadState(endOfPaginationReached)

  object Loading : LoadState(false)

  class Error(val error: Throwable) : LoadState(false)
}

/** The load states of a list: its first page ([refresh]) and the pages before and after it. */
data class CombinedLoadStates(
  val refresh: LoadState,
  val prepend: LoadState,
  val append: LoadState
)
