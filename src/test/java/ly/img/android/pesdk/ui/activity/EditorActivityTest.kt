package ly.img.android.pesdk.ui.activity

import android.graphics.Bitmap
import java.io.DataOutputStream
import java.io.File
import java.util.Collections
import ly.img.android.IMGLYProduct
import ly.img.android.host.EditorLauncher
import ly.img.android.host.EditorLauncher.Companion.views
import android.app.Activity
import android.widget.TextView
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.ui.widgets.buttons.AcceptButton
import ly.img.android.pesdk.ui.widgets.buttons.CancelButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the editor as the README's launcher does, playing the host app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [EditorLauncher.FramedMediaExtractor::class])
class EditorActivityTest {
  private val dir = RuntimeEnvironment.getApplication().cacheDir

  /** A video editor plays on: it is paused for the tests after this one. */
  @After
  fun leaveEditor() = EditorLauncher.sendToBackground()

  private fun photo() = File(dir, "photo.png").apply {
    outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  /** The header of an MP4 (mvhd and a tkhd): what the launcher reads to register the video. */
  private fun video(name: String, millis: Int) = File(dir, name).apply {
    fun box(type: String, body: ByteArray) = java.io.ByteArrayOutputStream().also {
      DataOutputStream(it).apply { writeInt(8 + body.size); writeBytes(type); write(body) }
    }.toByteArray()
    fun ints(vararg values: Int, pad: Int = 0) = java.io.ByteArrayOutputStream().also {
      DataOutputStream(it).apply { values.forEach(::writeInt); write(ByteArray(pad)) }
    }.toByteArray()
    val mvhd = box("mvhd", ints(0, 0, 0, 1000, millis, pad = 80))
    val tkhd = box("tkhd", ints(0, 0, 0, 1, 0, millis, pad = 52) + ints(640 shl 16, 360 shl 16))
    writeBytes(box("moov", mvhd + box("trak", tkhd)))
  }

  @Test
  fun opensThePhotoEditorAndTheVideoEditor() {
    val photoEditor = EditorLauncher.startEditor(photo(), IMGLYProduct.PESDK)
    assertEquals(UiStateMenu.MAIN_TOOL_ID, photoEditor.stateHandler[UiStateMenu::class].currentPanelData.id)
    val shown = views(photoEditor.window.decorView).filter { it.isShown }
    assertTrue(shown.any { it is AcceptButton } && shown.any { it is CancelButton })

    val videoEditor = EditorLauncher.startEditor(video("video.mp4", 10_000), IMGLYProduct.VESDK)
    assertEquals(IMGLYProduct.VESDK, videoEditor.stateHandler.product)
    assertEquals(LoadState.SourceType.VIDEO, videoEditor.stateHandler[LoadState::class].sourceType)
    assertTrue(!EditorLauncher.describe(videoEditor).contains("Video too short"))
    // The video is read through VideoSource, and the editor is loaded once its first frame is decoded.
    val format = videoEditor.stateHandler[LoadState::class].videoSource!!.fetchFormatInfo()!!
    assertEquals(listOf(640, 360, 30.0, 10_000_000L), listOf(format.width, format.height, format.frameRate, format.durationInUs))
    assertTrue(!videoEditor.stateHandler[ProgressState::class].isLoadingRunning())
  }

  @Test
  fun showsThePopupsForAShortVideoAndABrokenSource() {
    val shortVideo = EditorLauncher.startEditor(video("short.mp4", 200), IMGLYProduct.VESDK)
    assertTrue(EditorLauncher.describe(shortVideo).contains("Video too short"))

    val broken = EditorLauncher.startEditor(File(dir, "notes.txt").apply { writeText("not an image") }, IMGLYProduct.PESDK)
    assertTrue(EditorLauncher.describe(broken).contains("Something went wrong"))
  }

  @Test
  fun cancelAfterAChangeAsksToConfirmAndReturnsCanceled() {
    val editor = EditorLauncher.startEditor(photo(), IMGLYProduct.PESDK)
    editor.stateHandler[TransformSettings::class].rotation = 90f
    views(editor.window.decorView).first { it is CancelButton && it.isShown }.performClick()
    EditorLauncher.idle()
    assertTrue(EditorLauncher.describe(editor).contains(editor.getString(R.string.pesdk_editor_text_closeImageEditorAlert)))
    assertTrue(!editor.isFinishing)
    views(editor.window.decorView).first { it is TextView && it.isShown && it.text == editor.getString(android.R.string.ok) }.performClick()
    EditorLauncher.idle()
    assertTrue(editor.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
  }

  /** Accept in the video editor encodes every frame of the trimmed video, in order, into the result. */
  @Test
  fun acceptEncodesTheTrimmedVideo() {
    val editor = EditorLauncher.startEditor(video("clip.mp4", 2_000), IMGLYProduct.VESDK)
    val trim = editor.stateHandler[TrimSettings::class]
    val result = EditorLauncher.click(editor, AcceptButton::class.java)
    assertTrue(result, result.startsWith("Result: EXPORT_DONE"))
    val frames = (trim.trimDurationInNanoseconds * 30 / 1_000_000_000L).toInt()
    assertEquals(60, frames)
    assertEquals(frames, EditorLauncher.encodedFrames)
    val output = File(EditorSDKResult(shadowOf(editor).resultIntent).resultUri!!.path!!)
    assertEquals(frames * 4L, output.length())
  }

  /** Without a licence, the video tools that a host names refuse to open, as their feature() says. */
  @Test
  fun videoToolsRefuseWithoutTheirFeature() {
    mapOf("imgly_tool_trim" to "TRIM", "imgly_tool_audio_overlay_options" to "AUDIO", "imgly_tool_composition" to "COMPOSITION").forEach { (tool, feature) ->
      // With a second tool the main menu shows (a single trim tool would open at once).
      val editor = EditorLauncher.startEditor(video("video.mp4", 10_000), IMGLYProduct.VESDK, listOf(tool, "imgly_tool_filter"))
      val error = assertThrows(IllegalStateException::class.java) { EditorLauncher.open(editor, tool) }
      assertEquals("Your licence doesn't include the feature $feature", error.message)
    }
  }

  /** The trim slider's thumbnails: frames of the video decoded at the asked times, in the asked size, for each one that asks. */
  @Test
  fun thumbnailsOfTheVideoComeAtTheAskedTimesInTheAskedSize() {
    val editor = EditorLauncher.startEditor(video("video.mp4", 10_000), IMGLYProduct.VESDK)
    val source = editor.stateHandler[LoadState::class].videoSource!!
    val thumbnails = Collections.synchronizedSet(HashSet<String>())
    val generator = VideoThumbnailGenerator.acquire()
    for ((asker, time) in listOf("a" to 0L, "b" to 0L, "a" to 5_000_000_000L)) {
      generator.requestThumbnail(source, time, 64, 36) { thumbnails += "$asker ${it.timeInNanoseconds}: ${it.result.width}x${it.result.height}" }
    }
    val deadline = System.currentTimeMillis() + 10_000
    while (thumbnails.size < 3 && System.currentTimeMillis() < deadline) EditorLauncher.idle()
    assertEquals(setOf("a 0: 64x36", "b 0: 64x36", "a 5000000000: 64x36"), thumbnails)
  }

  /** The trim slider's playhead, dragged past the end of the trim range (here the whole video), seeks the player to the range's end. */
  @Test
  fun theTrimSlidersPlayheadSeeksInsideTheTrimRange() {
    val editor = EditorLauncher.startEditor(video("video.mp4", 10_000), IMGLYProduct.VESDK)
    TrimSlider(editor).currentTimeInNanoseconds = 20_000_000_000L
    val seek = editor.stateHandler[VideoState::class].seekTimeInNano
    // The seek lands within the frame that ends the range.
    assertTrue("$seek", seek in 10_000_000_000L..10_000_000_000L + 1_000_000_000L / 30)
  }
}
