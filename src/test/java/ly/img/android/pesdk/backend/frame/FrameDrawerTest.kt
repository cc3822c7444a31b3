package ly.img.android.pesdk.backend.frame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FrameAsset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameDrawerTest {

  @Test
  fun aNinePatchFrameDrawsItsEdgesAroundTheAreaAndLeavesTheInsideClear() {
    val app = RuntimeEnvironment.getApplication()
    IMGLY.initSDK(app)
    // A 30 px frame image: a red border 10 px wide around a transparent middle.
    val frameImage = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.RED)
      for (x in 10 until 20) for (y in 10 until 20) setPixel(x, y, Color.TRANSPARENT)
    }
    val file = File(app.cacheDir, "frame.png").apply { outputStream().use { frameImage.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    val frame = FrameAsset("frame", ImageSource.create(file), Rect(10, 10, 10, 10), 0.1f)

    // The area is 200 px square at (50, 50) of the image, drawn into a bitmap that starts there.
    val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
    FrameDrawer.draw(frame, Canvas(bitmap), RectF(50f, 50f, 250f, 250f), RectF(50f, 50f, 250f, 250f), 0.1f)

    // Its border is 0.1 of the area's side: 20 px on each edge (filtering blurs a few px inwards).
    listOf(2 to 100, 17 to 100, 100 to 2, 197 to 100, 100 to 182, 2 to 2, 197 to 197).forEach { (x, y) ->
      assertEquals("($x, $y)", Color.RED, bitmap.getPixel(x, y))
    }
    listOf(30 to 100, 100 to 100, 170 to 100, 100 to 30, 170 to 170).forEach { (x, y) ->
      assertEquals("($x, $y)", 0, Color.alpha(bitmap.getPixel(x, y)))
    }
  }
}
