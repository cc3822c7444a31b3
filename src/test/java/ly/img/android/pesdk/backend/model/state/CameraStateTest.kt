/*
 * Checks that CameraState.prepareOutputUri produces the output that CameraSettings describes, in
 * turn for the gallery, a temporary file and a given uri. The local prepared helper passes a
 * failure callback that throws and a success callback that sets a flag. This requires the call to
 * finish at once, before outputUri is read.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.Calendar
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraStateTest {

  @Test
  fun thePreparedOutputIsTheOneTheSettingsDescribe() {
    val app = RuntimeEnvironment.getApplication()
    IMGLY.initSDK(app)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    val settings = stateHandler[CameraSettings::class]
    val state = stateHandler[CameraState::class]
    fun prepared(): Uri {
      var done = false
      // The flag is checked right after the call, so success must come back before
      // prepareOutputUri returns.
      state.prepareOutputUri(activity, { throw AssertionError("no output") }) { done = true }
      assertTrue(done)
      return state.outputUri!!
    }

    settings.setOutputToGallery(Environment.DIRECTORY_DCIM, "shot_<yyyy>")
    val galleryUri = prepared()
    // single() fails unless exactly one insert reached the activity's content resolver for the
    // gallery output.
    val entry = shadowOf(activity.contentResolver).insertStatements.single()
    // The output uri without its last segment is the collection the entry was inserted into.
    assertEquals(entry.uri.toString(), galleryUri.toString().substringBeforeLast('/'))
    // <yyyy> in the name pattern becomes the current year, and .jpg is added.
    assertEquals("shot_${Calendar.getInstance().get(Calendar.YEAR)}.jpg", entry.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    assertEquals(Environment.DIRECTORY_DCIM, entry.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

    settings.setOutputToTemp()
    val tempFile = File(prepared().path!!)
    assertTrue(tempFile.isFile && tempFile.name.endsWith(".jpg"))
    // Each call makes a new temp file, so a second prepare gives another path.
    assertTrue(File(prepared().path!!) != tempFile)

    val given = Uri.parse("content://host.app/photos/7")
    settings.setOutputToUri(given)
    // A given uri is handed back as it is.
    assertEquals(given, prepared())
  }
}
