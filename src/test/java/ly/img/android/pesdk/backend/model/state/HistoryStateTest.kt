/*
 * Checks two paths through the editor's state. In one, HistoryState undoes and redoes a
 * TransformSettings rotation. In the other, a source that can't be decoded is flagged in LoadState
 * and carried back in a result Intent that crosses a Parcel. Both tests use a StateHandler built
 * in the test instance's initializers, after IMGLY.initSDK has run.
 */
package ly.img.android.pesdk.backend.model.state

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryStateTest {
  /**
   * initSDK runs in this initializer, so it happens before stateHandler's initializer below, which
   * follows in declaration order.
   */
  private val app = RuntimeEnvironment.getApplication().also { IMGLY.initSDK(it) }
  private val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))

  @Test
  fun aRotationIsUndoneAndRedoneByTheHistory() {
    val transform = stateHandler[TransformSettings::class]
    val history = stateHandler[HistoryState::class]
    // The models whose state the history saves and restores for these steps.
    val tracked = arrayOf(TransformSettings::class.java)
    // As a tool does: its opening state first, then a step for each change.
    history.updateMissingStates(1, tracked)
    transform.rotation = 90f
    history.save(1, tracked)

    // undo restores the state saved before the change, 0, and redo brings 90 back.
    history.undo(1)
    assertEquals(0f, transform.rotation)
    history.redo(1)
    assertEquals(90f, transform.rotation)
  }

  @Test
  fun aBrokenSourceIsReportedAndTheResultCarriesItBackThroughAnIntent() {
    // A text file that the loader can't decode as an image.
    val source = Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("not an image") })
    stateHandler[EditorShowState::class].callReady()
    stateHandler[LoadSettings::class].source = source
    // The main looper is drained after the source is set, so pending work is done before
    // isSourceBroken is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(stateHandler[LoadState::class].isSourceBroken)

    // Built as EditorActivity.closeEditor builds it, then sent through a Parcel as an Intent is.
    val intent = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED)
      .setProduct(stateHandler.product).setSourceUri(source).setSettingsList(stateHandler.createSettingsListDump())
      .build().intent
    val parcel = Parcel.obtain()
    intent.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    // The extras class loader is set so the SDK's parcelables inside the extras can be read back.
    val result = EditorSDKResult(Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) })
    parcel.recycle()

    assertEquals(EditorSDKResult.Status.CANCELED, result.status)
    assertEquals(source, result.sourceUri)
    // The settings dump in the result still holds the broken source.
    assertEquals(source, result.settingsList!!.getSettingsModel(LoadSettings::class.java).source)
  }
}
