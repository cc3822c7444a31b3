package ly.img.android.acs

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.WindowManager
import java.io.IOException
import ly.img.android.PESDK
import ly.img.android.acs.constants.CameraFacing

/**
 * The device camera, streaming its preview into a [SurfaceTexture]; the GL operations read how its
 * image must be turned and mirrored to show upright.
 */
@Suppress("DEPRECATION")
class Camera private constructor() {

  /** A preview size in pixels, as the camera delivers it (not turned). */
  class Size(@JvmField val width: Int, @JvmField val height: Int)

  private var camera: android.hardware.Camera? = null
  private val cameraInfo = android.hardware.Camera.CameraInfo()

  /** The size of the running preview, or null if none runs. */
  @Volatile
  var previewSize: Size? = null
    private set

  /** Degrees to turn the camera image clockwise so that it is upright on the display. */
  val cameraAngleCorrection: Int
    get() {
      val displayDegrees = 90 * displayRotation()
      return if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
        (360 - (cameraInfo.orientation + displayDegrees) % 360) % 360
      } else {
        (cameraInfo.orientation - displayDegrees + 360) % 360
      }
    }

  /** True for the front camera, whose preview is shown mirrored. */
  val isPreviewFlipped: Boolean
    get() = cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT

  /** Opens the camera facing [facing] and streams its preview into [texture]; false if that camera can't be used. */
  @Synchronized
  fun startPreview(facing: CameraFacing, texture: SurfaceTexture): Boolean {
    release()
    val wanted = if (facing == CameraFacing.FRONT) android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT else android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
    val id = (0 until android.hardware.Camera.getNumberOfCameras()).firstOrNull {
      android.hardware.Camera.getCameraInfo(it, cameraInfo)
      cameraInfo.facing == wanted
    } ?: return false
    return try {
      val opened = android.hardware.Camera.open(id)
      camera = opened
      opened.setPreviewTexture(texture)
      opened.startPreview()
      previewSize = opened.parameters.previewSize?.let { Size(it.width, it.height) }
      true
    } catch (e: RuntimeException) {
      e.printStackTrace()
      release()
      false
    } catch (e: IOException) {
      e.printStackTrace()
      release()
      false
    }
  }

  /** Stops the preview and frees the camera for other apps. */
  @Synchronized
  fun release() {
    previewSize = null
    camera?.let {
      it.stopPreview()
      it.release()
    }
    camera = null
  }

  private fun displayRotation(): Int = try {
    (PESDK.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
  } catch (e: Exception) {
    Surface.ROTATION_0
  }

  companion object {
    private val sharedInstance by lazy { Camera() }

    @JvmStatic
    fun getInstance(): Camera = sharedInstance
  }
}
