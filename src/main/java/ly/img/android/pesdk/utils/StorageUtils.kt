package ly.img.android.pesdk.utils

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.ui.activity.ImgLyIntent
import ly.img.android.pesdk.ui.utils.PermissionRequest

/** Places results in the device's gallery. */
object StorageUtils {

  /**
   * A new gallery entry for a file of [format] named [name] in [folder] (e.g. "DCIM/Edits"), or
   * null if none can be made. From Android 10 on the entry stays pending, hidden from other apps,
   * until [setGalleryUriDone].
   */
  @JvmStatic
  fun generateGalleryUri(context: Context, format: ExportFormat, folder: String, name: String): Uri? {
    val isVideo = format == ExportFormat.VIDEO_MP4
    val fileName = name + (format.getFileExtension() ?: "")
    val directory = folder.ifEmpty { if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES }
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
          put(MediaStore.MediaColumns.MIME_TYPE, mimeType(format))
          put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
          put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = if (isVideo) {
          MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
          MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        context.contentResolver.insert(collection, values)
      } else {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(directory)
        if (!dir.exists() && !dir.mkdirs()) return null
        Uri.fromFile(File(dir, fileName))
      }
    } catch (e: Exception) {
      Log.e("StorageUtils", "No gallery entry for $fileName", e)
      null
    }
  }

  /**
   * Like [generateGalleryUri]; before Android 10 it first asks [activity]'s user for the storage
   * permission. [callback] gets the uri, or null if there is none.
   */
  @JvmStatic
  fun generateGalleryUri(activity: Activity, format: ExportFormat, folder: String, name: String, callback: (Uri?) -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      callback(generateGalleryUri(activity as Context, format, folder, name))
      return
    }
    PermissionRequest.getPermission(
      ImgLyIntent.ResultDelegator(activity),
      arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
      object : PermissionRequest.Response {
        override fun permissionGranted() = callback(generateGalleryUri(activity as Context, format, folder, name))
        override fun permissionDenied() = callback(null)
      }
    )
  }

  /** Shows the written result in the gallery. */
  @JvmStatic
  fun setGalleryUriDone(uri: Uri) {
    val context = PESDK.getAppContext()
    if (uri.scheme == "file") {
      MediaScannerConnection.scanFile(context, arrayOf(uri.path), null, null)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
      context.contentResolver.update(uri, values, null, null)
    }
  }

  private fun mimeType(format: ExportFormat) = when (format) {
    ExportFormat.IMAGE_PNG -> "image/png"
    ExportFormat.VIDEO_MP4 -> "video/mp4"
    else -> "image/jpeg"
  }
}
