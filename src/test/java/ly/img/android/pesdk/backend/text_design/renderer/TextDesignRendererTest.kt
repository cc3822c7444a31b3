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
  fun aLayoutDrawsTheSameRowsForASeedAndOthersForAnother() {
    val app = RuntimeEnvironment.getApplication()
    IMGLY.initSDK(app)
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    val layout = stateHandler[AssetConfig::class].getAssetById(TextDesign::class.java, TextDesignBlocks.ID)!!
    fun draw(seed: Long) = TextDesignRenderer(stateHandler).run {
      createLayout(layout, "The quick brown fox jumps over the lazy dog and runs far away", seed)
      Bitmap.createBitmap(500, (500 / calculateAspect()).roundToInt(), Bitmap.Config.ARGB_8888).also {
        drawToCanvas(Canvas(it), 500f, Color.BLACK, false)
      }
    }

    val first = draw(1)
    assertTrue(first.sameAs(draw(1)))
    assertFalse(first.sameAs(draw(2)))
    val pixels = IntArray(first.width * first.height).also { first.getPixels(it, 0, first.width, 0, 0, first.width, first.height) }
    assertTrue(pixels.any { Color.alpha(it) > 0 })
  }
}
