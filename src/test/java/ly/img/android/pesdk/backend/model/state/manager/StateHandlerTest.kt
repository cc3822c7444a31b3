/*
 * Exercises StateHandler and SettingsList with no licence given. A source set on LoadSettings is
 * read back through LoadState as an image type and size. A SettingsList carries its product and
 * changed models through a Parcel into a new StateHandler. A TrimSettings change is refused and
 * leaves only a log line. Each test builds its own handler on the Robolectric application after
 * initSdk has run.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StateHandlerTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Runs before each test, so IMGLY.initSDK has been called before any StateHandler or
   * SettingsList is constructed.
   */
  @Before
  fun initSdk() {
    IMGLY.initSDK(app)
  }

  /**
   * Writes a blank ARGB PNG of the given size to the same cache file on each call; only its width
   * and height are checked.
   */
  private fun pngFile(width: Int, height: Int) = File(app.cacheDir, "source.png").apply {
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  @Test
  fun aChangedSourceReachesLoadStateThroughItsAccessor() {
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    val loadState = stateHandler[LoadState::class]
    // The editor is marked ready and the main looper drained before the source is set; the
    // assertions then read LoadState with no further idling after the assignment.
    stateHandler[EditorShowState::class].callReady()
    shadowOf(Looper.getMainLooper()).idle()

    stateHandler[LoadSettings::class].source = Uri.fromFile(pngFile(64, 48))

    // The 64 x 48 PNG gives sourceType IMAGE and a sourceSize of width 64 and height 48.
    assertEquals(LoadState.SourceType.IMAGE, loadState.sourceType)
    assertEquals(64, loadState.sourceSize.width)
    assertEquals(48, loadState.sourceSize.height)
  }

  @Test
  fun aSettingsListKeepsAChangedValueThroughAParcel() {
    val source = Uri.fromFile(File(app.cacheDir, "video.mp4"))
    val settingsList = SettingsList(IMGLYProduct.VESDK)
    settingsList.getSettingsModel(LoadSettings::class.java).source = source
    settingsList.getSettingsModel(TrimSettings::class.java).isMuted = true

    val parcel = Parcel.obtain()
    parcel.writeParcelable(settingsList, 0)
    // Rewinding to position 0 is needed before reading back what writeParcelable just appended.
    parcel.setDataPosition(0)
    val restored = parcel.readParcelable<SettingsList>(SettingsList::class.java.classLoader)!!
    parcel.recycle()

    assertEquals(IMGLYProduct.VESDK, restored.product)
    assertEquals(source, restored.getSettingsModel(LoadSettings::class.java).source)
    assertTrue(restored.getSettingsModel(TrimSettings::class.java).isMuted)
    // A StateHandler built on the restored list sees the same source, so the parcelled models are
    // the ones it uses.
    assertEquals(source, StateHandler(app, restored)[LoadSettings::class].source)
  }

  @Test
  fun aValueBehindAnUnlicensedFeatureKeepsItsDefaultAndOnlyLogs() {
    val trimSettings = StateHandler(app, SettingsList(IMGLYProduct.VESDK))[TrimSettings::class]
    val defaultStart = trimSettings.startTimeInNanoseconds
    // Clearing the log first means any matching message found below came from the assignment that
    // follows.
    ShadowLog.clear()

    trimSettings.startTimeInNanoseconds = defaultStart + 1_000_000_000L

    // Without a licence the setter keeps the default start, and the refusal is reported only as a
    // log under tag IMGLY, not as an exception.
    assertEquals(defaultStart, trimSettings.startTimeInNanoseconds)
    assertTrue(ShadowLog.getLogsForTag("IMGLY").any { "doesn't allow editing TrimSettings" in it.msg })
  }
}
