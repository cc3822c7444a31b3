package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import android.os.Build
import java.nio.ByteBuffer

/** The output buffers of a started [MediaCodec], by index, on every API level. */
class OutputBufferCompat(private val codec: MediaCodec) {
  @Suppress("DEPRECATION")
  private val legacyBuffers: Array<ByteBuffer>? get() = if (Build.VERSION.SDK_INT < 21) codec.outputBuffers else null

  /** The output buffer [index] (as dequeued from the codec). */
  fun get(index: Int): ByteBuffer? = legacyBuffers.let { if (it != null) it.getOrNull(index) else codec.getOutputBuffer(index) }
}
