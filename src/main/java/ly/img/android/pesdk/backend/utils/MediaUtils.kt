package ly.img.android.pesdk.backend.utils

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/** Looks up the codecs of the device. */
object MediaUtils {

  private val codecs: Array<MediaCodecInfo> by lazy { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos }

  /** The mime types that the codec [codecName] handles (looked up among encoders if [isEncoder]); empty if there is no such codec. */
  fun findDecoderSupportedMimeTypes(codecName: String, isEncoder: Boolean): List<String> =
    codecs.firstOrNull { it.name == codecName && it.isEncoder == isEncoder }?.supportedTypes?.toList() ?: emptyList()

  object Video {
    /**
     * The name of a decoder for [mimeType] that handles frames of [width] x [height] at [frameRate]
     * and is not in [blockedDecoders]; null if there is none.
     */
    fun findVideoDecoderCodec(mimeType: String, width: Int, height: Int, frameRate: Double, blockedDecoders: List<String>): String? =
      codecs.firstOrNull { info ->
        val type = info.supportedTypes.firstOrNull { it.equals(mimeType, ignoreCase = true) }
        if (info.isEncoder || info.name in blockedDecoders || type == null) return@firstOrNull false
        try {
          val capabilities = info.getCapabilitiesForType(type).videoCapabilities
          capabilities == null || if (frameRate > 0) capabilities.areSizeAndRateSupported(width, height, frameRate) else capabilities.isSizeSupported(width, height)
        } catch (e: IllegalArgumentException) {
          false
        }
      }?.name
  }
}
