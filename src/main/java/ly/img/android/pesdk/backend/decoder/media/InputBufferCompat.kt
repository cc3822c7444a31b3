package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import android.os.Build
import java.nio.ByteBuffer

/** The input buffers of a started [MediaCodec], by index, on every API level. */
class InputBufferCompat(private val codec: MediaCodec) {
  @Suppress("DEPRECATION")
  private val legacyBuffers: Array<ByteBuffer>? = if (Build.VERSION.SDK_INT < 21) codec.inputBuffers else null

  /** The cleared input buffer [index] (as dequeued from the codec). */
  fun get(index: Int): ByteBuffer? = legacyBuffers.let { if (it != null) it.getOrNull(index)?.also { buffer -> buffer.clear() } else codec.getInputBuffer(index) }
}
