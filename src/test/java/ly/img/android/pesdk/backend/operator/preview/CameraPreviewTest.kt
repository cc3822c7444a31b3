/*
 * Drives the camera preview path under Robolectric. Camera's shared instance starts a preview on a
 * GlCameraTexture, GlCameraInputCorrectionOperation renders that texture into a stage-sized frame
 * buffer, and GlCameraDrawOperation draws the result. The second test reads the correction's
 * private cameraShape vertices by reflection to check how the texture is turned and mirrored for
 * each facing, display rotation and stage size. Because the Camera instance is shared, it is
 * released after every test.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.hardware.Camera.CameraInfo
import android.opengl.GLES20
import android.view.Surface
import android.view.WindowManager
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.acs.Camera
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.CameraSettings
import ly.img.android.pesdk.backend.model.state.CameraState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraPreviewTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Camera 0 faces back with sensor orientation 90 and camera 1 faces front with 270; these are
   * the cameras that startPreview opens for each facing.
   */
  @Before
  fun cameras() {
    IMGLY.initSDK(app)
    ShadowCamera.addCameraInfo(0, CameraInfo().apply { facing = CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    ShadowCamera.addCameraInfo(1, CameraInfo().apply { facing = CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
  }

  @After
  fun release() = Camera.getInstance().release()

  @Test
  fun theReadmeExampleRuns() {
    // The README's example, as it stands there.
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    val cameraState = stateHandler[CameraState::class]
    val cameraSettings = stateHandler[CameraSettings::class]
    val texture = GlCameraTexture()
    // With the default cameraFacing of a fresh state, camera 0, the back one, is opened, as
    // checked at the end.
    Camera.getInstance().startPreview(cameraState.cameraFacing, texture.surfaceTexture)

    val correction = GlCameraInputCorrectionOperation()
    val draw = GlCameraDrawOperation()
    // Both operations are bound to the state handler and given a stage size before render; the
    // 1080 x 1440 stage becomes the size of the corrected buffer.
    listOf(correction, draw).forEach { it.bindStateHandler(stateHandler); it.setStageSize(1080, 1440) }

    // Each frame, on the GL thread:
    texture.updateTexture()
    // backgroundColor is destructured into four float components, which go to glClearColor in the
    // same order.
    val (r, g, b, a) = cameraSettings.backgroundColor!!
    GLES20.glClearColor(r, g, b, a)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    // The corrected output is a GlFrameBufferTexture of the stage size, which draw then renders.
    val corrected = correction.render(texture)!!
    draw.render(corrected)

    assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    assertEquals(640, Camera.getInstance().previewSize!!.width)
    val buffer = corrected as GlFrameBufferTexture
    assertEquals(listOf(1080, 1440), listOf(buffer.width, buffer.height))
  }

  @Test
  fun theInputCorrectionTurnsAndFlipsAsTheCameraReports() {
    val display = shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay)
    val texture = GlCameraTexture()
    val correction = GlCameraInputCorrectionOperation()
    // Both fields are private, so they are opened by reflection; renaming either field breaks this
    // test.
    val shapeField = GlCameraInputCorrectionOperation::class.java.getDeclaredField("cameraShape").apply { isAccessible = true }
    val verticesField = GlShape::class.java.getDeclaredField("vertices").apply { isAccessible = true }
    // The 640x480 preview fills each stage once turned. Texture u, v at the stage's top-left,
    // bottom-left, top-right and bottom-right corner.
    val turned = floatArrayOf(1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f)
    // The two back-camera cases at ROTATION_0 differ only in stage scale and expect the same
    // coordinates. The front case mirrors u: each vertex has the back case's u replaced by 1 - u,
    // with v unchanged. The ROTATION_90 case uses a landscape stage.
    listOf(
      Triple(CameraFacing.BACK, Surface.ROTATION_0, 300 to 400) to turned,
      Triple(CameraFacing.BACK, Surface.ROTATION_0, 600 to 800) to turned,
      Triple(CameraFacing.FRONT, Surface.ROTATION_0, 300 to 400) to floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f),
      Triple(CameraFacing.BACK, Surface.ROTATION_90, 400 to 300) to floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
    ).forEach { (case, uv) ->
      val (facing, rotation, stage) = case
      // Each case sets the display rotation and restarts the preview before sizing the stage and
      // rendering, so the vertices read afterwards belong to that case.
      display.setRotation(rotation)
      Camera.getInstance().startPreview(facing, texture.surfaceTexture)
      correction.setStageSize(stage.first, stage.second)
      correction.render(texture)
      val xy = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
      // Builds the interleaved x, y, u, v per vertex. Index it belongs to vertex it / 4, with it %
      // 4 of 0 or 1 taken from xy and 2 or 3 from uv. For example, it = 6 is vertex 1's u, which
      // is uv[2], or 0 for the turned case.
      val expected = FloatArray(16) { if (it % 4 < 2) xy[it / 4 * 2 + it % 4] else uv[it / 4 * 2 + it % 4 - 2] }
      // The case triple is the failure message, and coordinates may differ by up to 1e-5.
      assertArrayEquals("$case", expected, verticesField.get(shapeField.get(correction)) as FloatArray, 1e-5f)
    }
  }
}
