package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.decoder.vector.XmlDrawableDecoder
import ly.img.android.pesdk.backend.decoder.video.VideoFrameDecoder

/** The kind of an image source, which decides the [Decoder] that reads it. */
enum class ImageFileFormat {
  JPEG,
  PNG,
  WEBP,
  HEIC,
  BMP,
  GIF,
  XML_DRAWABLE,
  CANVAS,
  VIDEO,
  UNSUPPORTED;

  private val isPixelImage: Boolean
    get() = this == JPEG || this == PNG || this == WEBP || this == HEIC || this == BMP || this == GIF

  fun getDecoder(resources: Resources, resourceId: Int): Decoder = when {
    this == XML_DRAWABLE -> XmlDrawableDecoder(resources, resourceId)
    isPixelImage -> BitmapDecoder(resources, resourceId)
    else -> NullDecoder(resources, resourceId)
  }

  fun getDecoder(resources: Resources, uri: Uri): Decoder = when {
    this == XML_DRAWABLE -> XmlDrawableDecoder(resources, uri)
    isPixelImage -> BitmapDecoder(resources, uri)
    else -> NullDecoder(resources, uri)
  }

  fun getDecoder(context: Context, canvasClass: Class<out CanvasDecoderDrawable>, variant: Int?): Decoder =
    if (this == CANVAS) CanvasDecoder(context, canvasClass, variant) else NullDecoder(context.resources, 0)

  /** Decodes frame number [variant] (0 if null) of the video. */
  fun getDecoder(context: Context, videoSource: VideoSource, variant: Int?): Decoder =
    if (this == VIDEO) VideoFrameDecoder(context.resources, videoSource, variant ?: 0) else NullDecoder(context.resources, 0)

  companion object {
    /** True if the GIF library and its native part are there, so that GIFs can be animated. */
    @JvmField
    val hasGifDecoder: Boolean = try {
      Class.forName("pl.droidsonroids.gif.GifTexImage2D")
      System.loadLibrary("pl_droidsonroids_gif")
      true
    } catch (e: Throwable) {
      false
    }
  }
}
