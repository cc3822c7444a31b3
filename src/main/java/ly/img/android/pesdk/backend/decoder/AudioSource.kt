package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Parcel
import android.os.Parcelable

/**
 * The sound of a media file: its first audio track. The file is named by a [VideoSource], which
 * may as well be an audio only file.
 */
class AudioSource private constructor(val videoSource: VideoSource) : Parcelable {

  /** The format of an audio track. */
  class FormatInfo(val native: MediaFormat) {
    val mimeType: String = native.getString(MediaFormat.KEY_MIME) ?: ""
    val sampleRate: Int = if (native.containsKey(MediaFormat.KEY_SAMPLE_RATE)) native.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
    val channelCount: Int = if (native.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) native.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0
    val durationInUs: Long = if (native.containsKey(MediaFormat.KEY_DURATION)) native.getLong(MediaFormat.KEY_DURATION) else 0L
    val durationInNanoseconds: Long = durationInUs * 1000L
  }

  @Volatile
  private var formatInfo: FormatInfo? = null

  /** The format of the first audio track, or null if there is none or the file can't be read. */
  fun fetchFormatInfo(): FormatInfo? = formatInfo ?: videoSource.openTrack(AUDIO_MIME_PREFIX)?.let { (extractor, format) ->
    extractor.release()
    FormatInfo(format).also { formatInfo = it }
  }

  /** A new extractor with the first audio track selected; the caller releases it. */
  fun createMediaExtractor(): MediaExtractor? = videoSource.openTrack(AUDIO_MIME_PREFIX)?.first

  internal fun openTrack() = videoSource.openTrack(AUDIO_MIME_PREFIX)

  override fun equals(other: Any?) = other is AudioSource && other.videoSource == videoSource

  override fun hashCode() = videoSource.hashCode()

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(videoSource, flags)
  }

  override fun describeContents() = 0

  companion object {
    private const val AUDIO_MIME_PREFIX = "audio/"

    @JvmField
    val CREATOR = object : Parcelable.Creator<AudioSource> {
      override fun createFromParcel(source: Parcel) =
        AudioSource(source.readParcelable(VideoSource::class.java.classLoader) ?: VideoSource.create(android.net.Uri.EMPTY))
      override fun newArray(size: Int) = arrayOfNulls<AudioSource>(size)
    }

    @JvmStatic
    fun create(videoSource: VideoSource) = AudioSource(videoSource)
  }
}
