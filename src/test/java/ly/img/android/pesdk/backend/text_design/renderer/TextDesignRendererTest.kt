/*
 * Renders text design layouts with TextDesignRenderer into bitmaps. The same seed must give
 * pixel-identical output, while another seed changes it. Every layout in the asset config must put
 * some ink inside its 500-wide frame and none outside it. The frame height comes from the
 * renderer's aspect after createLayout, and each bitmap is the frame plus a 50-pixel margin on
 * every side.
 */
package ly.img.android.pesdk.backend.text_design.renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextDesignRendererTest {

  @Test
  fun aLayoutDrawsTheSameRowsForASeedAndOthersForAnotherWithItsInkInsideItsFrame() {
    val app = RuntimeEnvironment.getApplication()
    IMGLY.initSDK(app)
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    val layout = stateHandler[AssetConfig::class].getAssetById(TextDesign::class.java, TextDesignBlocks.ID)!!
    // The frame is 500 wide, drawn with a margin of 50 around it, where no ink may fall.
    var frameHeight = 0
    // frameHeight is set as a side effect of each draw, so the bounds check reads the height of
    // the design just drawn. For example, an aspect of 2 gives a height of 250 and a 600 x 350
    // bitmap.
    fun draw(seed: Long, design: TextDesign = layout) = TextDesignRenderer(stateHandler).run {
      createLayout(design, "The quick brown fox jumps over the lazy dog and runs far away", seed)
      frameHeight = (500 / calculateAspect()).roundToInt()
      Bitmap.createBitmap(600, frameHeight + 100, Bitmap.Config.ARGB_8888).also {
        drawToCanvas(Canvas(it).apply { translate(50f, 50f) }, 500f, Color.BLACK, false)
      }
    }

    val first = draw(1)
    assertTrue(first.sameAs(draw(1)))
    assertFalse(first.sameAs(draw(2)))
    // Each layout inks its frame and nothing outside it, but for a pixel of anti-aliasing.
    for (design in stateHandler[AssetConfig::class].getAssetMap(TextDesign::class.java)) {
      val bitmap = draw(1, design)
      // Collects every pixel with non-zero alpha; a fully transparent bitmap then fails the
      // isNotEmpty check.
      val ink = (0 until bitmap.height).flatMap { y -> (0 until bitmap.width).filter { x -> Color.alpha(bitmap.getPixel(x, y)) > 0 }.map { x -> x to y } }
      // After the translate, the frame covers x 50..549 and y 50..49 + frameHeight; the ranges
      // allow one extra pixel on each side. The design id is the failure message.
      assertTrue(design.id, ink.isNotEmpty() && ink.all { (x, y) -> x in 49..550 && y in 49..50 + frameHeight })
    }
  }
}
