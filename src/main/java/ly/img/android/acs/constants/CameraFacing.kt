package ly.img.android.acs.constants

/** Which camera of the device: on the back or on the display side. */
enum class CameraFacing {
  BACK,
  FRONT
}
