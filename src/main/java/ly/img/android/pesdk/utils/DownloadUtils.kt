package ly.img.android.pesdk.utils

import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** Makes web files local. */
object DownloadUtils {
  private const val TIMEOUT_MS = 30_000

  /**
   * A http(s) [uri] is downloaded into the cache folder (once; later calls reuse the file) and the
   * file's uri returned; null if the download failed. Other uris are returned as they are.
   * Blocks while downloading, with the editor's loading state on.
   */
  @JvmStatic
  fun downloadIfNeeded(stateHandler: StateHandler, uri: Uri): Uri? {
    if (uri.scheme != "http" && uri.scheme != "https") return uri
    val folder = File(PESDK.getAppContext().cacheDir, "imgly_downloads").apply { mkdirs() }
    val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }
    val file = File(folder, Integer.toHexString(uri.toString().hashCode()) + (extension?.let { ".$it" } ?: ""))
    if (file.exists()) return Uri.fromFile(file)

    val progressState = stateHandler.getStateModel(ProgressState::class.java)
    progressState.notifyLoadingStart()
    val partFile = File(folder, file.name + ".part")
    return try {
      val connection = URL(uri.toString()).openConnection() as HttpURLConnection
      connection.connectTimeout = TIMEOUT_MS
      connection.readTimeout = TIMEOUT_MS
      try {
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $uri")
        connection.inputStream.use { input -> partFile.outputStream().use { input.copyTo(it) } }
      } finally {
        connection.disconnect()
      }
      if (!partFile.renameTo(file)) throw IOException("Can't write $file")
      Uri.fromFile(file)
    } catch (e: IOException) {
      e.printStackTrace()
      partFile.delete()
      null
    } finally {
      progressState.notifyLoadingFinish()
    }
  }
}
