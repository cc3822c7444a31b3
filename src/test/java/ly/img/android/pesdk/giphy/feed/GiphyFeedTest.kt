/*
 * Runs the GIPHY sticker UI against a local GiphyServer that serves the stubs directory on port 0,
 * the port the system picks, in pages of at most two results. The first test hosts
 * GiphyStickerFragment in an ImgLyActivity and waits on the paging adapter's load state until the
 * last page has arrived. It then clicks each grid item so the selection listener records sticker
 * names, first for the trending feed and again after a debounced search. The second test opens the
 * GIPHY category in the editor's sticker tool, once with a search that finds nothing and once with
 * an empty key. Each test stops its server in finally.
 */
package ly.img.android.pesdk.giphy.feed

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import giphyserver.GiphyServer
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.host.EditorLauncher
import ly.img.android.pesdk.giphy.panels.items.GiphyStickerCategoryItem
import ly.img.android.pesdk.giphy.model.state.GiphySettings
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.sticker.custom.CustomStickerSelectedListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GiphyFeedTest {

  @Test
  fun theStickerGridPagesThroughTrendingAndThenThroughTheFoundStickers() {
    IMGLY.initSDK(RuntimeEnvironment.getApplication())
    // Pages of at most two stickers: three results take two requests, the second at offset 2.
    val server = GiphyServer.start(0, Paths.get("stubs/giphy-server"), 2)
    try {
      // Themed as the editor themes itself.
      val activity = Robolectric.buildActivity(ImgLyActivity::class.java)
        .apply { get().setTheme(get().stateHandler[UiConfigTheme::class].theme) }.setup().get()
      activity.stateHandler[GiphySettings::class].apply {
        apiKey = "stand-in"
        // The base URL is built from the port the server actually bound, which is only known after
        // start.
        apiBaseUrl = "http://127.0.0.1:${server.address.port}"
      }
      val picked = ArrayList<String>()
      val fragment = GiphyStickerFragment()
      // Records the second path segment of each picked sticker's uri; these segments are the names
      // compared below.
      fragment.stickerSelectedListener = CustomStickerSelectedListener { picked += it.uri.pathSegments[1] }
      activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

      // pickAll clicks items in adapter order, so the expected list follows the grid order.
      assertEquals(listOf("sun-smile", "heart-red", "leaf-green"), pickAll(fragment, picked))

      fragment.requireView().findViewById<EditText>(R.id.search).setText("sun")
      // Advances the main looper by exactly the fragment's debounce delay, so the typed query is
      // sent.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GiphyStickerFragment.DEBOUNCE_DELAY_MS))
      assertEquals(listOf("sun-smile", "sun-set", "sun-beach"), pickAll(fragment, picked))
    } finally {
      server.stop(0)
    }
  }

  /** Waits (10 s at most) until the grid holds the feed's last page, then picks each sticker in turn. */
  private fun pickAll(fragment: GiphyStickerFragment, picked: MutableList<String>): List<String> {
    // Polls with both looper time and real sleeps, because the HTTP responses arrive off the main
    // thread. The loop ends at the last page or after 10 s, and the caller's assertion then sees
    // whatever was loaded.
    val deadline = System.currentTimeMillis() + 10_000
    // first() takes the adapter's current load state; append.endOfPaginationReached becomes true
    // once the last page has been appended.
    while (!runBlocking { fragment.adapter.loadStateFlow.first() }.append.endOfPaginationReached && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(10)
    }
    // A further 100 ms on the main looper lets the RecyclerView bind the last page before its view
    // holders are looked up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
    picked.clear()
    // findViewHolderForAdapterPosition gives null for a position with no bound holder; such items
    // are skipped, so only bound stickers are clicked.
    for (position in 0 until fragment.adapter.itemCount) list.findViewHolderForAdapterPosition(position)?.itemView?.performClick()
    return picked
  }

  /** In the editor's sticker tool, the GIPHY category says when a word finds nothing, and when the host gave no key. */
  @Test
  fun theStickerToolSaysWhenNothingMatchesAndWhenTheKeyIsMissing() {
    val server = GiphyServer.start(0, Paths.get("stubs/giphy-server"), 2)
    val app = RuntimeEnvironment.getApplication()
    val photo = File(app.cacheDir, "photo.png").apply {
      outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    // Each call starts a new editor with only the sticker and text tools, the given key and the
    // GIPHY category placed first. It opens the sticker tool and returns the single
    // GiphyStickerFragment shown there.
    fun openCategory(key: String): GiphyStickerFragment {
      val editor = EditorLauncher.startEditor(photo, IMGLYProduct.PESDK, listOf("imgly_tool_sticker_selection", "imgly_tool_text")) {
        getSettingsModel(GiphySettings::class.java).apply {
          apiKey = key
          apiBaseUrl = "http://127.0.0.1:${server.address.port}"
        }
        // Prepending keeps the editor's existing sticker lists after the GIPHY category.
        getSettingsModel(UiConfigSticker::class.java).apply { setStickerLists(listOf(GiphyStickerCategoryItem()) + stickerLists) }
      }
      EditorLauncher.open(editor, "imgly_tool_sticker_selection")
      return editor.supportFragmentManager.fragments.filterIsInstance<GiphyStickerFragment>().single()
    }
    try {
      val view = openCategory("stand-in").requireView()
      view.findViewById<EditText>(R.id.search).setText("zebra")
      val deadline = System.currentTimeMillis() + 10_000
      // Waits, for 10 s at most, until the empty view is shown, since the search reply arrives off
      // the main thread.
      while (!view.findViewById<View>(R.id.emptyView).isShown && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
      }
      // The empty text quotes the searched word.
      assertEquals("No results for \"zebra\"", view.findViewById<TextView>(R.id.emptyText).text.toString())

      // With an empty key the editor shows the valid-key error as a toast, and the returned
      // fragment is not used.
      openCategory("")
      assertEquals(app.getString(R.string.valid_giphy_key_error), ShadowToast.getTextOfLatestToast())
    } finally {
      server.stop(0)
    }
  }
}
