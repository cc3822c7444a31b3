/*
 * Decodes one frame of a video as a bitmap of the requested size, turned upright by the rotation
 * in the video's format info. The size and the decode both read that format info, and the rotation
 * is folded into 0 to 359 so that a quarter turn swaps width and height. A decode makes a new
 * retriever, takes the frame closest to the frame's time and releases the retriever. It then turns
 * the frame upright if needed, stretches it onto the output and recycles it.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.decodedBitmap
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.DrawableState

/** Decodes frame number [frameIndex] of a video, upright, with [MediaMetadataRetriever]. */
class VideoFrameDecoder(
  resources: Resources,
  private val videoSource: VideoSource,
  private val frameIndex: Int
) : Decoder(resources, ImageSource.SOURCE_TYPE.VIDEO) {

  /**
   * Folds any rotation into 0..359: -90 gives ((-90 % 360) + 360) % 360 = 270, 450 gives 90, and
   * missing format info gives 0.
   */
  private val videoRotation: Int
    get() = videoSource.fetchFormatInfo()?.rotation?.let { ((it % 360) + 360) % 360 } ?: 0

  override fun decodeSize(): ImageSize {
    val format = videoSource.fetchFormatInfo() ?: return ImageSize.ZERO
    // A 90 or 270 degree video is reported with its stored sides swapped, e.g. a stored 1920x1080
    // frame becomes 1080x1920.
    return if (videoRotation % 180 != 0) ImageSize(format.height, format.width) else ImageSize(format.width, format.height)
  }

  override fun decodeAsBitmap(width: Int, height: Int, cropRect: RectF?, shapeState: DrawableState?): Bitmap? {
    val format = videoSource.fetchFormatInfo() ?: return null
    // getFrameAtTime takes microseconds, so the nanosecond start of the frame is divided by 1000.
    val timeInUs = VideoSource.framesDurationInNano(frameIndex, format.frameRate) / 1000L
    val retriever = MediaMetadataRetriever()
    val stored = try {
      retriever.setDataSource(PESDK.getAppContext(), videoSource.sourceAsUri)
      retriever.getFrameAtTime(timeInUs, MediaMetadataRetriever.OPTION_CLOSEST)
    } catch (e: RuntimeException) {
      e.printStackTrace()
      null
    } finally {
      // The retriever is released whether the frame was read or an exception was caught.
      retriever.release()
    }
    // A failed read or a null frame gives a null bitmap.
    val frame = upright(stored ?: return null, format)

    return decodedBitmap(width, height, cropRect) {
      // The whole frame is stretched onto width x height, so its aspect is kept only if the caller
      // asks for a matching size.
      drawBitmap(frame, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
    }.also { frame.recycle() }
  }

  /** Some devices give the frame as stored, others already turned: a stored one is turned here. */
  private fun upright(frame: Bitmap, format: VideoSource.FormatInfo): Bitmap {
    // A frame with exactly the stored width and height has not been turned yet. A square video
    // cannot be told apart this way and is never turned here.
    val stored = frame.width == format.width && frame.height == format.height && format.width != format.height
    if (videoRotation % 180 == 0 || !stored) return frame
    // A filtered copy turned by the rotation; the unturned frame is recycled right after.
    val turned = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, Matrix().apply { setRotate(videoRotation.toFloat()) }, true)
    frame.recycle()
    return turned
  }
}
