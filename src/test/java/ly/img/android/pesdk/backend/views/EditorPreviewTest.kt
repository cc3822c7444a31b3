package ly.img.android.pesdk.backend.views

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.net.Uri
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import ly.img.android.IMGLYProduct
import ly.img.android.host.EditorLauncher
import ly.img.android.opengl.GlDrawRecorder
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.ui.activity.EditorActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A layer that records what the editor asks of it. */
class ProbeLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {
  var givenImageRect: Rect? = null
  val imageToScreen get() = imageToScreenUITransformation
  override fun glSetup() = true
  override fun onDrawLayer(requested: Requested) { draws += this to RectF(requested.region) }
  override fun setImageRect(rect: Rect) { givenImageRect = Rect(rect) }
  override fun isRelativeToCrop() = false

  class Settings : AbsLayerSettings() {
    val probe get() = layer as ProbeLayer
    override fun createLayer(): LayerI = ProbeLayer(settingsHandler!!)
    override fun isSingleton() = false
  }

  companion object {
    val draws: MutableList<Pair<ProbeLayer, RectF>> = Collections.synchronizedList(ArrayList())
  }
}

/** The editor's GL preview and its layers, on Robolectric's GL stand-in; the editor is on a 400 x 300 photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [GlDrawRecorder::class])
class EditorPreviewTest {
  private val dir = RuntimeEnvironment.getApplication().cacheDir

  private fun png(name: String, width: Int, height: Int) = File(dir, name).apply {
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  private fun editor() = EditorLauncher.startEditor(png("photo.png", 400, 300), IMGLYProduct.PESDK, showPreview = false)

  private fun settle() {
    EditorLauncher.idle()
    GLThread.obtain().syncWithGlContext { }
  }

  /** The preview's TextureView gets its surface, as on a device once it is shown. */
  private fun showPreview(editor: EditorActivity) {
    val preview = editor.editorPreview!!
    preview.glGround.onSurfaceTextureAvailable(SurfaceTexture(1), preview.width, preview.height)
    settle()
  }

  /** Where [rect] lies in clip space when [region] fills the viewport: the corners of a GlRect strip. */
  private fun clip(rect: RectF, region: RectF) = floatArrayOf(rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom)
    .mapIndexed { i, v -> if (i % 2 == 0) (v - region.left) / region.width() * 2 - 1 else 1 - (v - region.top) / region.height() * 2 }.toFloatArray()

  @Test
  fun thePreviewDrawsTheLayerListInOrderEachLayerAtItsPlace() {
    val editor = editor()
    val stateHandler = editor.stateHandler
    assertSame(editor.editorPreview!!.glGround, stateHandler[EditorShowState::class].currentPreviewDisplay)
    val top = ProbeLayer.Settings()
    val bottom = ProbeLayer.Settings()
    stateHandler[LayerListSettings::class].addLayer(top).addLayer(0, bottom)
    // A layer added to the running editor learns the image size at once.
    assertEquals(Rect(0, 0, 400, 300), top.probe.givenImageRect)

    val crop = RectF(100f, 50f, 300f, 250f)
    stateHandler[TransformSettings::class].setCropRect(crop)
    stateHandler[FrameSettings::class].frameConfig = FrameAsset("frame", ImageSource.create(Uri.fromFile(png("frame.png", 30, 30))), Rect(5, 5, 5, 5), 0.1f)
    ProbeLayer.draws.clear()
    showPreview(editor)

    assertEquals(listOf(bottom.probe, top.probe), ProbeLayer.draws.take(2).map { it.first })
    // The frame is drawn over the crop, in the region that all layers are asked to draw.
    val frame = GlDrawRecorder.draws.last { it.program == GlProgramFrameOpacity::class.java }
    assertArrayEquals(clip(crop, ProbeLayer.draws.last().second), frame.positions, 1e-4f)
  }

  @Test
  fun aFrameSettingAsksThePreviewForAFrameOnceTheFrameLayerIsSetUp() {
    val editor = editor()
    // Each event with the thread that sent it: workers (the source decoding, the overlay loading) ask for frames at any time.
    val events = Collections.synchronizedList(ArrayList<Pair<String, Thread>>())
    editor.stateHandler.addEventCallback({ event, _ -> events += event to Thread.currentThread() }, EditorShowState.Event.PREVIEW_DIRTY, EditorShowState.Event.PREVIEW_RENDERED)
    val frameSettings = editor.stateHandler[FrameSettings::class]
    // Not drawn yet, the frame layer has nothing to redraw.
    frameSettings.frameOpacity = 0.5f
    assertEquals(emptyList<Any>(), events)

    showPreview(editor)
    // The GL thread is held until the main looper is idle, so every frame it draws comes after the marks sent until then.
    val glThread = GLThread.obtain()
    val holding = CountDownLatch(1)
    val letGo = CountDownLatch(1)
    glThread.queueEvent { holding.countDown(); letGo.await() }
    holding.await()
    events.clear()
    frameSettings.frameOpacity = 0.8f
    EditorLauncher.idle()
    letGo.countDown()
    glThread.syncWithGlContext { }
    // The change marked the preview dirty on this thread; once the GL thread's queue is worked off, a frame was rendered after that mark.
    val seen = ArrayList(events)
    val mark = seen.indexOf(EditorShowState.Event.PREVIEW_DIRTY to Thread.currentThread())
    assertTrue(seen.toString(), mark >= 0 && seen.drop(mark + 1).any { it.first == EditorShowState.Event.PREVIEW_RENDERED })
  }

  @Test
  fun aCropOrARotationChangesTheImageToScreenTransformationOfTheLayers() {
    val editor = editor()
    val layer = ProbeLayer.Settings().also { editor.stateHandler[LayerListSettings::class].addLayer(it) }.probe
    val transformSettings = editor.stateHandler[TransformSettings::class]
    // The size of the image on the 1233 x 2505 px screen.
    fun imageOnScreen() = RectF(0f, 0f, 400f, 300f).also { layer.imageToScreen.mapRect(it) }.let { floatArrayOf(it.width(), it.height()) }
    assertArrayEquals(floatArrayOf(1233f, 924.75f), imageOnScreen(), 0.01f)

    transformSettings.setAspect(CropAspectAsset("square", 1, 1))
    settle()
    assertArrayEquals(floatArrayOf(1644f, 1233f), imageOnScreen(), 0.01f)

    transformSettings.rotation = 90f
    settle()
    assertArrayEquals(floatArrayOf(1233f, 1644f), imageOnScreen(), 0.01f)
  }

  /** The photo is a PNG, so the preview shows a transparency backdrop under it: both go into the buffer that the layers are combined in. */
  @Test
  fun aTransparentPhotoIsDrawnOverItsBackdropInOneFrameBuffer() {
    val editor = editor()
    GlDrawRecorder.draws.clear()
    showPreview(editor)
    val fillViewport = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    val draws = GlDrawRecorder.draws.toList()
    // The photo is the first draw that doesn't fill its viewport; the backdrop comes right before it.
    val photo = draws.indexOfFirst { !it.positions.contentEquals(fillViewport) }
    assertArrayEquals(fillViewport, draws[photo - 1].positions, 0f)
    assertEquals(draws[photo].framebuffer, draws[photo - 1].framebuffer)
  }
}
