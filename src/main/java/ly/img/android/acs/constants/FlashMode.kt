package ly.img.android.acs.constants

/** How the camera flash fires when a picture is taken. */
enum class FlashMode {
  OFF,
  ON,
  AUTO
}
