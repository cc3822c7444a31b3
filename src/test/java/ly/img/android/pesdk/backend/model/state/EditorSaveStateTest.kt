package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorSaveStateTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun initSdk() {
    IMGLY.initSDK(app)
    // Editors of earlier tests may still hold the render thread: it is let go, so each export here starts and ends its own.
    while (GLThread.getIfExists() != null) GLThread.release()
  }

  private fun editorOn(width: Int, height: Int): StateHandler {
    val source = File(app.cacheDir, "source.png").apply {
      outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    stateHandler[EditorShowState::class].callReady()
    shadowOf(Looper.getMainLooper()).idle()
    stateHandler[LoadSettings::class].source = Uri.fromFile(source)
    return stateHandler
  }

  /** EditorActivity.internalStartExport on accept; returns the result uri handed back (by broadcast if [broadcast]); an export that is [failing] logs its error. */
  private fun accept(stateHandler: StateHandler, broadcast: String? = null, failing: Boolean = false): Uri? {
    val activity = Robolectric.buildActivity(Activity::class.java).get()
    val saveState = stateHandler[EditorSaveState::class]
    var result: Uri? = null
    if (broadcast == null && stateHandler[SaveSettings::class].outputMode == OutputMode.EXPORT_IF_NECESSARY && !saveState.hasOperations(false)) {
      return stateHandler[LoadSettings::class].source
    }
    saveState.prepareOutputUri(activity) {
      RenderServiceDispatcher.startExport(activity, stateHandler, broadcast, null)
      if (broadcast == null) saveState.saveResult(activity) { _, _, resultUri -> result = resultUri }
    }
    // The export runs on the GL thread that it starts and lets go of at its end; its callback is posted to the main thread.
    val renderThread = GLThread.getIfExists()
    renderThread?.join(10_000)
    assertEquals(false, renderThread?.isAlive ?: false)
    shadowOf(Looper.getMainLooper()).idle()
    if (failing) assertEquals("Export failed", ShadowLog.getLogsForTag("RoxSaveOperation").single().msg)
    else assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("RoxSaveOperation"))
    return if (broadcast == null) result else EditorSDKResult(shadowOf(app).broadcastIntents.single { it.action == broadcast }).resultUri
  }

  private fun assertJpeg(uri: Uri?, width: Int, height: Int) {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(uri!!.path, options)
    assertEquals(listOf("image/jpeg", width, height), listOf(options.outMimeType, options.outWidth, options.outHeight))
  }

  @Test
  fun aCropIsExportedInTheFormatOfTheSaveSettingsAtTheCroppedSizeAndTurned() {
    val stateHandler = editorOn(64, 48)
    stateHandler[SaveSettings::class].exportFormat = ExportFormat.IMAGE_JPEG
    stateHandler[TransformSettings::class].setCropRect(RectF(8f, 4f, 40f, 28f))

    assertJpeg(accept(stateHandler), 32, 24)
    // A host that takes the result as a broadcast gets it from the headless export.
    assertJpeg(accept(stateHandler, "test.EXPORT_DONE"), 32, 24)
    // A turn by 90 degrees turns the export.
    stateHandler[TransformSettings::class].rotation = 90f
    assertJpeg(accept(stateHandler), 24, 32)
    // A result that can't be written is handed back without a uri.
    stateHandler[SaveSettings::class].setOutputToUri(Uri.fromFile(File(app.cacheDir, "missing/result.jpg")))
    assertEquals(null, accept(stateHandler, failing = true))
  }

  @Test
  fun anEditWithoutChangesHandsBackTheSource() {
    val stateHandler = editorOn(64, 48)
    stateHandler[SaveSettings::class].outputMode = OutputMode.EXPORT_IF_NECESSARY

    assertEquals(stateHandler[LoadSettings::class].source, accept(stateHandler))
  }
}
