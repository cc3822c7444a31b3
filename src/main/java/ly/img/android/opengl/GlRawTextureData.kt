package ly.img.android.opengl

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Pixels read back from GL: [width] x [height] RGBA bytes, rows from the bottom up as GL reads them. */
open class GlRawTextureData(val width: Int, val height: Int) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
}
