package ly.img.android.pesdk.giphy.feed

import android.net.Uri
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.giphy.data.Data
import ly.img.android.pesdk.giphy.data.GiphyResponse
import ly.img.android.pesdk.giphy.model.state.GiphySettings

private const val PAGE_SIZE = 25
private const val TIMEOUT_MS = 15_000

/**
 * Shows GIPHY's trending stickers in the fragment's grid, page by page, until the feed is replaced.
 * Trending results are the same in every language.
 */
suspend fun fetchTrendingFeed(apiKey: String, rating: String?, @Suppress("UNUSED_PARAMETER") language: String?, fragment: GiphyStickerFragment) {
  showFeed(fragment, "trending", mapOf("api_key" to apiKey, "rating" to rating))
}

/**
 * Shows the GIPHY stickers found for [query] in the fragment's grid, page by page, until the feed is
 * replaced. Starts after a short pause, so that a query still being typed is not searched.
 */
suspend fun searchGiphy(query: String, apiKey: String, rating: String?, language: String?, fragment: GiphyStickerFragment) {
  delay(GiphyStickerFragment.DEBOUNCE_DELAY_MS)
  showFeed(fragment, "search", mapOf("api_key" to apiKey, "q" to query, "rating" to rating, "lang" to language))
}

private suspend fun showFeed(fragment: GiphyStickerFragment, endpoint: String, parameters: Map<String, String?>) {
  val baseUrl = try {
    StateHandler.findInViewContext(fragment.requireActivity()).getSettingsModel(GiphySettings::class.java).apiBaseUrl
  } catch (e: StateHandler.StateHandlerNotFoundException) {
    GiphySettings.DEFAULT_API_BASE_URL
  }
  Pager(PagingConfig(PAGE_SIZE)) { GiphyPagingSource("$baseUrl/v1/stickers/$endpoint", parameters) }
    .flow
    .collectLatest { fragment.adapter.submitData(it) }
}

/** Pages through a GIPHY endpoint; a page's key is the offset of its first result. */
private class GiphyPagingSource(
  private val url: String,
  private val parameters: Map<String, String?>
) : PagingSource<Int, Data>() {

  override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Data> = withContext(Dispatchers.IO) {
    val offset = params.key ?: 0
    try {
      val response = fetch(offset, params.loadSize)
      val data = response.data.orEmpty()
      val next = offset + data.size
      val total = response.pagination?.totalCount ?: next
      LoadResult.Page(data, prevKey = null, nextKey = if (data.isEmpty() || next >= total) null else next)
    } catch (e: IOException) {
      LoadResult.Error(e)
    } catch (e: JsonParseException) {
      LoadResult.Error(e)
    }
  }

  private fun fetch(offset: Int, limit: Int): GiphyResponse {
    val query = Uri.parse(url).buildUpon().apply {
      parameters.forEach { (name, value) -> if (value != null) appendQueryParameter(name, value) }
      appendQueryParameter("limit", limit.toString())
      appendQueryParameter("offset", offset.toString())
    }.build()
    val connection = URL(query.toString()).openConnection() as HttpURLConnection
    connection.connectTimeout = TIMEOUT_MS
    connection.readTimeout = TIMEOUT_MS
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("GIPHY answered ${connection.responseCode}")
      return connection.inputStream.reader().use { Gson().fromJson(it, GiphyResponse::class.java) }
        ?: throw IOException("Empty GIPHY answer")
    } finally {
      connection.disconnect()
    }
  }
}
