/*
 * Shows a searchable grid of Giphy stickers in the sticker panel. onViewCreated reads the key,
 * rating, language and grid shape from GiphySettings and attaches the adapter. It then either
 * stops with a toast when the key is empty, or wires up the search box, a load-state observer and
 * the retry button. The search text is kept in GiphySettings, not in the fragment. Setting the box
 * from that text at the end replays the last query, or the trending feed when it is blank, through
 * the watcher. Closing the panel clears the stored text.
 */
package ly.img.android.pesdk.giphy.feed

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.giphy.model.state.GiphySettings
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

class GiphyStickerFragment : CustomStickersFragment() {

  lateinit var adapter: GiphyStickerFeedAdapter
  /**
   * Every read and write goes through the activity's state handler, so the fragment must be
   * attached to an ImgLyActivity whenever this property is used.
   */
  private var searchText: String
    get() = (activity as ImgLyActivity).stateHandler.get(GiphySettings::class).searchText
    set(searchText) {
      (activity as ImgLyActivity).stateHandler.get(GiphySettings::class).searchText = searchText
    }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.imgly_fragment_giphy_stickers, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val recyclerView = view.findViewById<RecyclerView>(R.id.list)
    val errorView = view.findViewById<LinearLayout>(R.id.errorView)
    val retryButton = view.findViewById<Button>(R.id.retry)
    val emptyView = view.findViewById<LinearLayout>(R.id.emptyView)
    val emptyText = view.findViewById<TextView>(R.id.emptyText)
    // If no state handler is found, every setting falls back: an empty key, a cell ratio of 1 and
    // 5 columns.
    val stateHandler = try {
      StateHandler.findInViewContext(activity)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
      null
    }
    val apiKey = stateHandler?.getSettingsModel(GiphySettings::class.java)?.apiKey.orEmpty()
    val rating = stateHandler?.getSettingsModel(GiphySettings::class.java)?.rating
    val language = stateHandler?.getSettingsModel(GiphySettings::class.java)?.language
    val gridCellRatio = stateHandler?.getSettingsModel(GiphySettings::class.java)?.gridCellRatio ?: 1f
    val gridColumnCount = stateHandler?.getSettingsModel(GiphySettings::class.java)?.gridColumnCount ?: 5
    adapter = GiphyStickerFeedAdapter(stickerSelectedListener, gridCellRatio)
    recyclerView.layoutManager = GridLayoutManager(context, gridColumnCount)
    recyclerView.adapter = adapter

    // With an empty key the adapter stays attached but nothing is loaded, and the search box gets
    // no watcher.
    if (apiKey.isEmpty()) {
      Toast.makeText(
        context,
        resources.getString(R.string.valid_giphy_key_error),
        Toast.LENGTH_LONG
      ).show()
      return
    }

    // Add search functionality
    val searchBox = view.findViewById<EditText>(R.id.search)
    // Holds the running search coroutine, so each new non-blank text cancels the previous search
    // before starting its own.
    var userSearch: Job? = null
    searchBox.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Text made only of whitespace counts as empty. It switches to the trending feed, clears
        // the stored text and cancels any running search.
        if (s.toString().trim().isEmpty()) {
          getTrendingFeed(apiKey, rating, language)
          searchText = ""
          userSearch?.cancel()
        } else {
          userSearch?.cancel()
          val query = s.toString()
          // The untrimmed query is stored, so it is restored exactly as typed.
          searchText = query
          userSearch = lifecycleScope.launch {
            searchGiphy(query,apiKey,rating,language,this@GiphyStickerFragment)
          }
        }
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    // Bind all load states to UI
    lifecycleScope.launch {
      adapter.loadStateFlow.collectLatest { loadState ->
        val register = loadState.append is LoadState.NotLoading && loadState.append.endOfPaginationReached
        emptyView.visibility = if (register && adapter.itemCount < 1) View.VISIBLE else View.GONE
        // The message is rebuilt on every load-state change from the box's current text.
        emptyText.text = resources.getString(R.string.no_result,searchBox.text.toString())
        // Only a failed refresh shows the error view; a failed append leaves it hidden.
        errorView.visibility = if (loadState.refresh is LoadState.Error) View.VISIBLE else View.GONE
      }
    }

    // Retry button
    retryButton.setOnClickListener {
      // retry asks the paging adapter to repeat the loads that failed.
      adapter.retry()
    }

    // Trigger the search feed after re check search text
    searchBox.setText(searchText)
  }

  private fun getTrendingFeed(apiKey: String, rating: String?,language: String?){
      // The launch is tied to the fragment's lifecycleScope, so it ends when that lifecycle is
      // destroyed.
      lifecycleScope.launch {
        fetchTrendingFeed(apiKey,rating,language,this@GiphyStickerFragment)
      }
  }

  override fun onStickerPanelClosed() {
    // Clearing the stored text means the next time the view is created it restores a blank box,
    // which loads the trending feed.
    searchText = ""
  }

  companion object {
    const val DEBOUNCE_DELAY_MS = 500L
  }

}
