package ly.img.android.pesdk.backend.model

/**
 * App-wide switches for how the editor deals with Android itself.
 */
object AndroidConfiguration {
  /**
   * If true, the editor asks for the notification permission (Android 13 and up) before an export,
   * so the export progress can be shown as a notification.
   */
  @JvmStatic
  var askNotificationPermission: Boolean = true
}
