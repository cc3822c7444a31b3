package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.floor
import kotlin.math.roundToLong
import ly.img.android.PESDK

/**
 * A video file, by its uri. Its tracks are read with [MediaExtractor]; the format of the first video
 * track is fetched once and kept.
 */
class VideoSource private constructor(val sourceAsUri: Uri) : Parcelable {

  enum class SOURCE_TYPE {
    URI,
    EMPTY
  }

  val sourceType: SOURCE_TYPE = if (sourceAsUri == Uri.EMPTY) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

  /** The format of a video track, with the values the decoders need. */
  class FormatInfo(val native: MediaFormat) {
    val mimeType: String = native.getString(MediaFormat.KEY_MIME) ?: ""
    val width: Int = native.intOr(MediaFormat.KEY_WIDTH, 0)
    val height: Int = native.intOr(MediaFormat.KEY_HEIGHT, 0)
    /** Clockwise rotation of the frames in degrees. */
    val rotation: Int = native.intOr(MediaFormat.KEY_ROTATION, 0)
    val frameRate: Double = native.numberOr(MediaFormat.KEY_FRAME_RATE)?.takeIf { it > 0 } ?: DEFAULT_FRAME_RATE
    val durationInUs: Long = if (native.containsKey(MediaFormat.KEY_DURATION)) native.getLong(MediaFormat.KEY_DURATION) else 0L
    val durationInNano: Long = durationInUs * 1000L
    /** Bytes a sample can take: the track's maximum input size, or an uncompressed YUV frame. */
    val bufferSize: Int = native.intOr(MediaFormat.KEY_MAX_INPUT_SIZE, 0).takeIf { it > 0 }
      ?: (width * height * 3 / 2).coerceAtLeast(MIN_BUFFER_SIZE)
  }

  @Volatile
  private var formatInfo: FormatInfo? = null

  /** True if the file can be read and has a video track. */
  val isValidMediaFile: Boolean
    get() = fetchFormatInfo() != null

  /** The format of the first video track, or null if there is none or the file can't be read. */
  fun fetchFormatInfo(): FormatInfo? = formatInfo ?: openTrack(VIDEO_MIME_PREFIX)?.let { (extractor, format) ->
    extractor.release()
    FormatInfo(format).also { formatInfo = it }
  }

  /** A new extractor with the first video track selected; the caller releases it. */
  fun createMediaExtractor(): MediaExtractor? = openTrack(VIDEO_MIME_PREFIX)?.first

  /** The first frame of the video as image. */
  fun getThumbnailImageSource(): ImageSource = ImageSource.create(this)

  /** Opens the file and selects its first track whose mime type starts with [mimePrefix]. */
  internal fun openTrack(mimePrefix: String): Pair<MediaExtractor, MediaFormat>? {
    if (sourceType == SOURCE_TYPE.EMPTY) return null
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(PESDK.getAppContext(), sourceAsUri, null)
      for (index in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(index)
        if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
          extractor.selectTrack(index)
          return extractor to format
        }
      }
    } catch (e: Exception) {
      // Unreadable or not a media file.
    }
    extractor.release()
    return null
  }

  override fun equals(other: Any?) = other is VideoSource && other.sourceAsUri == sourceAsUri

  override fun hashCode() = sourceAsUri.hashCode()

  override fun toString() = "VideoSource($sourceAsUri)"

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(sourceAsUri, flags)
  }

  override fun describeContents() = 0

  companion object {
    const val DEFAULT_FRAME_RATE = 30.0
    private const val MIN_BUFFER_SIZE = 64 * 1024
    private const val VIDEO_MIME_PREFIX = "video/"
    private const val NANOSECONDS_PER_SECOND = 1_000_000_000.0

    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoSource> {
      override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader) ?: Uri.EMPTY)
      override fun newArray(size: Int) = arrayOfNulls<VideoSource>(size)
    }

    @JvmStatic
    fun create(uri: Uri): VideoSource = VideoSource(uri)

    /** Start time of frame number [frames], e.g. 33,333,333 ns for frame 1 at 30 fps. */
    @JvmStatic
    fun framesDurationInNano(frames: Int, frameRate: Double): Long =
      (frames * NANOSECONDS_PER_SECOND / validRate(frameRate)).roundToLong()

    /** Number of the frame shown at [durationInNano]. */
    @JvmStatic
    fun durationInNanoToFrame(durationInNano: Long, frameRate: Double): Int =
      // Frame starts are rounded to whole nanoseconds, so they may lie up to half a nanosecond before the exact time.
      floor((durationInNano + 0.5) * validRate(frameRate) / NANOSECONDS_PER_SECOND).toInt()

    /** Start time of the frame shown at [durationInNano]. */
    @JvmStatic
    fun durationSnapToFrame(durationInNano: Long, frameRate: Double): Long =
      framesDurationInNano(durationInNanoToFrame(durationInNano, frameRate), frameRate)

    private fun validRate(frameRate: Double) = if (frameRate > 0) frameRate else DEFAULT_FRAME_RATE

    private fun MediaFormat.intOr(key: String, default: Int) = numberOr(key)?.toInt() ?: default

    // Containers store some values as int, others as float.
    private fun MediaFormat.numberOr(key: String): Double? = if (!containsKey(key)) null else try {
      getInteger(key).toDouble()
    } catch (e: ClassCastException) {
      getFloat(key).toDouble()
    }
  }
}
