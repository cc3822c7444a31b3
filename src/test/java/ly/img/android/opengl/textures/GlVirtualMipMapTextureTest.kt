package ly.img.android.opengl.textures

import android.graphics.RectF
import ly.img.android.opengl.GlDrawRecorder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlDrawRecorder::class])
class GlVirtualMipMapTextureTest {
  @Test
  fun everyLevelOfTheAtlasHoldsTheWholeSourceEvenAfterAChunkWasCopied() {
    val source = GlFrameBufferTexture(64, 32)
    // The load operation copies a chunk of its source before the focus operation builds its atlas.
    GlFrameBufferTexture().copyChunkOf(source, RectF(16f, 8f, 32f, 24f))
    GlDrawRecorder.draws.clear()

    GlVirtualMipMapTexture().setSource(source, 64, 32)

    // Levels of 64 x 32, 32 x 16 and 16 x 8 px (what fits) in an atlas of 2 * (64 + 4) x (32 + 4) px, each sampling all of the source.
    assertEquals(3, GlDrawRecorder.draws.size)
    GlDrawRecorder.draws.forEach {
      assertArrayEquals(intArrayOf(0, 0, 136, 36), it.viewport)
      assertArrayEquals(floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f), it.texCoords, 0f)
    }
  }
}
