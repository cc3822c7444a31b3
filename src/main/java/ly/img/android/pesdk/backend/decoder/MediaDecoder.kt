package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer

/**
 * A track of a media file, read either as its encoded samples (to copy them, e.g. into a muxer) or
 * as decoded raw data.
 */
interface MediaDecoder {
  /** The format of the encoded track. */
  fun streamingFormat(): MediaFormat

  /** A buffer large enough for one encoded sample. */
  fun createSampleBuffer(): ByteBuffer

  /** Reads the next encoded sample into [buffer] and describes it in [info]; at the end it is empty and flagged end of stream. */
  fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

  /** Decodes on; each decoded buffer is passed to [onFrameReached]. False once the end is reached. */
  @Throws(IOException::class)
  fun pullNextRawData(onFrameReached: (bufferInfo: MediaCodec.BufferInfo, data: ByteArray) -> Unit): Boolean

  fun release()
}
