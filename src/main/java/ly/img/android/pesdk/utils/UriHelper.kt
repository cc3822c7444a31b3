package ly.img.android.pesdk.utils

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.File
import ly.img.android.PESDK

/** Uri helpers: images given as text, and keeping access to picked files. */
object UriHelper {
  private const val PERMISSION_WAIT_MS = 5_000L
  private const val PERMISSION_POLL_MS = 100L

  /** Writes the image encoded in [base64] into a file in the cache folder; returns its uri. */
  @JvmStatic
  fun createFromBase64String(base64: String): Uri {
    val file = File.createTempFile("imgly_base64_", null, PESDK.getAppContext().cacheDir)
    file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
    return Uri.fromFile(file)
  }

  /**
   * Before a uri is stored: a content uri whose read permission the app may keep is made
   * persistent, so it can still be read after the app was restarted.
   */
  @JvmStatic
  fun savePermission(uri: Uri?): Uri? {
    if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
      try {
        PESDK.getAppContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      } catch (e: SecurityException) {
        // Only the permission of the current session was granted.
      }
    }
    return uri
  }

  /** After a stored uri was read back: a content uri without a kept permission may not be readable any more. */
  @JvmStatic
  fun restoreWithPermission(uri: Uri?): Uri? {
    if (uri?.scheme == ContentResolver.SCHEME_CONTENT &&
      PESDK.getAppContext().contentResolver.persistedUriPermissions.none { it.uri == uri && it.isReadPermission }
    ) {
      Log.w("UriHelper", "No kept read permission for $uri, it may not be readable any more.")
    }
    return uri
  }

  /**
   * A file that can't be read yet needs the storage permission: off the main thread this waits
   * (up to a few seconds) for the user to grant it.
   */
  @JvmStatic
  fun waitForAccessPermission(uri: Uri): Uri {
    val path = uri.path
    val isFile = uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE
    if (isFile && path != null && !File(path).canRead() && !ThreadUtils.thisIsUiThread()) {
      val until = SystemClock.uptimeMillis() + PERMISSION_WAIT_MS
      while (!hasStoragePermission() && SystemClock.uptimeMillis() < until) Thread.sleep(PERMISSION_POLL_MS)
    }
    return uri
  }

  private fun hasStoragePermission() =
    PESDK.getAppContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}
