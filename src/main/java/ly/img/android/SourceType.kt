package ly.img.android

import android.media.MediaExtractor
import android.net.Uri
import ly.img.android.pesdk.backend.model.constant.FileSignature

/**
 * What a source file holds: an image, a video, or nothing the editor can read.
 */
enum class SourceType {
  BROKEN,
  IMAGE,
  VIDEO;

  companion object {
    private const val SIGNATURE_LENGTH = 32

    /** Detects the type of [uri] from its first bytes, then from its tracks; never throws. */
    @JvmStatic
    fun detectTypeSafe(uri: Uri): SourceType = try {
      detectType(uri)
    } catch (e: Exception) {
      BROKEN
    }

    private fun detectType(uri: Uri): SourceType {
      val context = IMGLY.getAppContext()
      val head = context.contentResolver.openInputStream(uri)!!.use { stream ->
        ByteArray(SIGNATURE_LENGTH).let { it.copyOf(stream.read(it).coerceAtLeast(0)) }
      }
      val signature = FileSignature.readSignature(head)
      if (signature != null && signature != FileSignature.XML) return IMAGE

      val extractor = MediaExtractor()
      try {
        extractor.setDataSource(context, uri, null)
        val hasVideo = (0 until extractor.trackCount).any {
          extractor.getTrackFormat(it).getString("mime")?.startsWith("video/") == true
        }
        return if (hasVideo) VIDEO else BROKEN
      } finally {
        extractor.release()
      }
    }
  }
}
