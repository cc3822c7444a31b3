/*
 * Checks that a SizeValue made from an ImageSize takes its shown size, with width and height
 * swapped at a 90-degree rotation, and that aspect, division by a scalar and isZero follow from
 * that size.
 */
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SizeValueTest {

  @Test
  fun takesTheShownSizeOfAnImage() {
    // A 400 x 100 image stored turned by 90 degrees is shown 100 wide and 400 high.
    val size = SizeValue(ImageSize(400, 100, 90))
    assertEquals(SizeValue(100f, 400f), size)
    // The aspect is width over height, 100 / 400 = 0.25.
    assertEquals(0.25f, size.aspect(), 0f)
    assertEquals(SizeValue(50f, 200f), size / 2f)
    assertTrue(SizeValue(ImageSize.ZERO).isZero())
  }
}
