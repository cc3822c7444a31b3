/*
 * Checks that BrushDrawer, fed a painting's stroke point by point onto a 100 px bitmap, paints a
 * hard white line along those points and leaves every other pixel transparent.
 */
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.utils.RelativeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrushDrawerTest {

  @Test
  fun aStrokeOfAPaintingIsPaintedAlongItsPointsAndNowhereElse() {
    // A hard brush 10 px wide on a 100 px image, stroked across the middle from x 0.2 to 0.8.
    val painting = Painting()
    // 20..80 divided by 100 gives 61 relative points, from x 0.2 to 0.8 at y 0.5.
    painting.addPaintChunk(PaintChunk(Brush(0.1f, 1f, Color.WHITE)).apply { (20..80).forEach { addPoint(it / 100f, 0.5f) } })
    val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    painting.paintChunks.forEach { chunk ->
      val drawer = BrushDrawer(chunk.brush, RelativeContext(RectF(0f, 0f, 100f, 100f)))
      // points is a flat list of x, y pairs, so it is walked two entries at a time.
      chunk.points.let { p -> for (i in p.indices step 2) drawer.draw(canvas, p[i].toDouble(), p[i + 1].toDouble()) }
    }

    // Both ends, the middle, and 3 px above and below it lie within the 5 px half width, so all of
    // them must be nearly opaque.
    listOf(20 to 50, 50 to 50, 80 to 50, 50 to 47, 50 to 53).forEach { (x, y) ->
      assertTrue("($x, $y)", Color.alpha(bitmap.getPixel(x, y)) > 200)
    }
    // Points 10 px past either end or 10 px or more off the line must stay untouched.
    listOf(10 to 50, 90 to 50, 50 to 40, 50 to 60, 50 to 10).forEach { (x, y) ->
      assertEquals("($x, $y)", 0, Color.alpha(bitmap.getPixel(x, y)))
    }
  }
}
