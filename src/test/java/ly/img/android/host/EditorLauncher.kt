package ly.img.android.host

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.activity.ImgLyIntent
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.giphy.model.state.GiphySettings
import ly.img.android.pesdk.giphy.panels.items.GiphyStickerCategoryItem
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.widgets.buttons.AcceptButton
import ly.img.android.pesdk.ui.widgets.buttons.CancelButton
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Plays the host app: starts the editor on a file, prints what it shows and saves a screenshot of
 * its window. `mvn -B test -Dtest=EditorLauncher -Deditor.file=FILE [-Deditor.product=VESDK]
 * [-Deditor.tools=imgly_tool_transform,...] [-Deditor.open=imgly_tool_frame] [-Deditor.type=TEXT] [-Deditor.giphy=http://127.0.0.1:8089 [-Deditor.giphyKey=KEY]] [-Deditor.screenshot=target/editor.png] [-Deditor.action=accept|cancel]`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [EditorLauncher.FramedMediaExtractor::class])
class EditorLauncher {
  @Test
  fun launch() {
    val file = File(System.getProperty("editor.file") ?: error("Name the file: -Deditor.file=FILE"))
    val product = IMGLYProduct.valueOf(System.getProperty("editor.product") ?: "PESDK")
    val tools = System.getProperty("editor.tools")?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
    val giphy = System.getProperty("editor.giphy")
    val activity = startEditor(file, product, tools) {
      // The host offers the GIPHY category first in the sticker tool and points it at the stand-in server.
      if (giphy != null) {
        getSettingsModel(GiphySettings::class.java).apply {
          apiKey = System.getProperty("editor.giphyKey") ?: "stand-in"
          apiBaseUrl = giphy
        }
        getSettingsModel(UiConfigSticker::class.java).apply { setStickerLists(listOf(GiphyStickerCategoryItem()) + stickerLists) }
      }
    }
    System.getProperty("editor.open")?.let { println(open(activity, it)) }
    System.getProperty("editor.type")?.let { text ->
      views(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown }.setText(text)
      println("Typed: $text")
    }
    // Network answers come on other threads, in real time.
    if (giphy != null) repeat(4) { Thread.sleep(500); idle() }
    println(describe(activity))
    val screenshot = File(System.getProperty("editor.screenshot") ?: "target/editor.png")
    saveScreenshot(activity, screenshot)
    println("Screenshot: ${screenshot.absolutePath}")
    when (System.getProperty("editor.action")) {
      "accept" -> println(click(activity, AcceptButton::class.java))
      "cancel" -> println(click(activity, CancelButton::class.java))
    }
  }

  /**
   * The device's demuxer for the registered videos: where Robolectric's extractor hands out the
   * track's data in one piece at time 0, this one gives one small sync sample per frame, stamped
   * with the frame's time, up to the track's duration.
   */
  @Implements(MediaExtractor::class)
  class FramedMediaExtractor : ShadowMediaExtractor() {
    private var track = -1
    private var frame = 0L

    private val frameDurationUs: Long
      get() = 1_000_000L / getTrackFormat(track).getFloat(MediaFormat.KEY_FRAME_RATE).toLong()
    private val frames: Long
      get() = getTrackFormat(track).getLong(MediaFormat.KEY_DURATION) / frameDurationUs

    @Implementation
    override fun selectTrack(index: Int) {
      super.selectTrack(index)
      track = index
    }

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
      if (track < 0 || frame >= frames) return -1
      buffer.position(offset)
      buffer.putLong(frame)
      return Long.SIZE_BYTES
    }

    @Implementation
    override fun advance(): Boolean = track >= 0 && ++frame < frames

    @Implementation
    protected fun getSampleTime(): Long = if (track >= 0 && frame < frames) frame * frameDurationUs else -1

    @Implementation
    protected fun getSampleFlags(): Int = MediaExtractor.SAMPLE_FLAG_SYNC

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
      if (track >= 0) frame = (timeUs / frameDurationUs).coerceIn(0, frames)
    }
  }

  companion object {
    /** Builds the settings list as a host app does, starts the editor and runs its looper. */
    fun startEditor(file: File, product: IMGLYProduct, tools: List<String> = emptyList(), showPreview: Boolean = true, configure: SettingsList.() -> Unit = {}): EditorActivity {
      val app = RuntimeEnvironment.getApplication()
      // The user allows what the editor asks for.
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
      IMGLY.initSDK(app)
      val uri = Uri.fromFile(file.absoluteFile)
      if (product == IMGLYProduct.VESDK) {
        registerVideo(uri, file)
        registerEncoder()
      }
      val settingsList = SettingsList(product)
      settingsList.getSettingsModel(LoadSettings::class.java).source = uri
      if (tools.isNotEmpty()) {
        settingsList.getSettingsModel(UiConfigMainMenu::class.java)
          .setToolList(tools.map { ToolItem(it, UiState.getTitle(it)?.titleRes ?: 0, toolIcon(it)) })
      }
      settingsList.configure()
      val intent = ImgLyIntent(app, EditorActivity::class.java).setSettingsList(settingsList).setProduct(product).intent
      sendToBackground()
      val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
      running = activity
      // The device's compositor gives each TextureView its surface once it is drawn with the GPU,
      // which Robolectric's drawing doesn't do: the launcher hands them one.
      if (showPreview) views(activity.window.decorView).filterIsInstance<TextureView>().forEach {
        it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(false), it.width, it.height)
      }
      idle()
      return activity
    }

    /** The icon that the editor's own default tool list gives the tool, as a host app names it. */
    private fun toolIcon(toolId: String): ImageSource? {
      val name = mapOf(
        "imgly_tool_filter" to "filters", "imgly_tool_adjustment" to "adjust", "imgly_tool_sticker_selection" to "sticker",
        "imgly_tool_composition" to "video_composition", "imgly_tool_audio_overlay_options" to "audio"
      )[toolId] ?: toolId.removePrefix("imgly_tool_")
      val app = RuntimeEnvironment.getApplication()
      val id = app.resources.getIdentifier("imgly_icon_tool_$name", "drawable", app.packageName)
      return if (id != 0) ImageSource.create(id) else null
    }

    /** Runs the main looper, with its clock, until the editor's work and animations are done. */
    fun idle() {
      repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(50)
      }
    }

    private var running: EditorActivity? = null

    /** One editor is in front at a time: the last one started goes to the background, where its preview pauses. */
    fun sendToBackground() {
      running?.editorPreview?.onPause()
      running = null
    }

    /** Frames that the device's video encoder took since the editor started. */
    var encodedFrames = 0

    /**
     * Robolectric's codecs are registered by the device: this video encoder takes frames of up to
     * 1920x1920 and writes a 4-byte digest of each as its sample, counting them.
     */
    private fun registerEncoder() {
      encodedFrames = 0
      val frameSize = 1920 * 1920 * 3 / 2
      ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameSize, 4) { input, output ->
        if (input.hasRemaining()) {
          encodedFrames++
          output.putInt(input.hashCode())
        }
      })
    }

    /** Robolectric's extractor knows only what is registered: the video's format, read from its MP4 header. */
    private fun registerVideo(uri: Uri, file: File) {
      val (durationInUs, size) = readMp4(file)
      val format = MediaFormat.createVideoFormat("video/avc", size.first, size.second).apply {
        setLong(MediaFormat.KEY_DURATION, durationInUs)
        setFloat(MediaFormat.KEY_FRAME_RATE, 30f)
      }
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null), format, ByteArray(0))
    }

    /** The movie's duration (mvhd) and the first track's size with one (tkhd). */
    fun readMp4(file: File): Pair<Long, Pair<Int, Int>> {
      var durationInUs = 0L
      var size = 0 to 0
      fun boxes(data: DataInputStream, end: Long, position: Long) {
        var offset = position
        while (offset + 8 <= end) {
          val length = data.readInt().toLong() and 0xffffffffL
          val type = String(ByteArray(4).also { data.readFully(it) })
          val body = ByteArray((length - 8).toInt()).also { data.readFully(it) }
          val box = DataInputStream(body.inputStream())
          when (type) {
            "moov", "trak" -> boxes(box, body.size.toLong(), 0)
            "mvhd" -> {
              box.skipBytes(12)
              val timescale = box.readInt()
              durationInUs = (box.readInt().toLong() and 0xffffffffL) * 1_000_000L / timescale
            }
            "tkhd" -> if (size.first == 0) {
              box.skipBytes(76)
              size = (box.readInt() shr 16) to (box.readInt() shr 16)
            }
          }
          offset += length
        }
      }
      DataInputStream(file.inputStream().buffered()).use { boxes(it, file.length(), 0) }
      return durationInUs to size
    }

    /** The open panel, its tools and any popup's text. */
    fun describe(activity: EditorActivity): String {
      val menu = activity.stateHandler[UiStateMenu::class]
      val tools = activity.stateHandler[UiConfigMainMenu::class].toolList.map { it.id }
      val texts = ArrayList<String>()
      fun collect(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
      }
      collect(activity.window.decorView)
      val loading = activity.stateHandler[ProgressState::class].isLoadingRunning()
      val toast = ShadowToast.getTextOfLatestToast()?.let { "\nToast: $it" } ?: ""
      return "Panel: ${menu.currentPanelData.id}\nTools: $tools\nTexts: $texts$toast\nLoading: $loading\nFinishing: ${activity.isFinishing}"
    }

    /** Taps the tool's item in the main menu as the user does, scrolling the menu's list to it first. */
    fun open(activity: EditorActivity, toolId: String): String {
      val (list, position) = views(activity.window.decorView).filterIsInstance<RecyclerView>().filter { it.isShown }.firstNotNullOfOrNull { list ->
        val adapter = list.adapter as? DataSourceListAdapter ?: return@firstNotNullOfOrNull null
        (0 until adapter.itemCount).firstOrNull { (adapter.getEntityAt(it) as? ToolItem)?.id == toolId }?.let { list to it }
      } ?: error("$toolId is not in the main menu")
      tap(list, position)
      return "Opened: $toolId"
    }

    /** Taps the list's item at [position], scrolled into view, as a finger does. */
    fun tap(list: RecyclerView, position: Int) {
      list.scrollToPosition(position)
      idle()
      list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
      idle()
    }

    /** The view and all views inside it. */
    fun views(view: View): List<View> =
      listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Taps the button as the user does, confirms a popup that asks, and reports the result the app gets. */
    fun click(activity: EditorActivity, button: Class<out View>): String {
      views(activity.window.decorView).first { button.isInstance(it) && it.isShown }.performClick()
      idle()
      views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == activity.getString(android.R.string.ok) }?.let {
        it.performClick()
        idle()
      }
      repeat(100) { if (!activity.isFinishing) { GLThread.getIfExists()?.syncWithGlContext { }; idle() } }
      val result = shadowOf(activity).resultIntent?.let { EditorSDKResult(it) }
      val size = result?.resultUri?.path?.let { BitmapFactory.decodeFile(it) }?.let { "${it.width}x${it.height}" }
      val frames = if (encodedFrames > 0) "\nEncoded frames: $encodedFrames" else ""
      return "Result: ${result?.status ?: "none"} (code ${shadowOf(activity).resultCode})\nResult uri: ${result?.resultUri}\nResult size: $size$frames"
    }

    fun saveScreenshot(activity: Activity, file: File) {
      val view = activity.window.decorView
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      file.parentFile?.mkdirs()
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
  }
}
