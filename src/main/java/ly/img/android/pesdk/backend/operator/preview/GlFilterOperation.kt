/*
 * Runs the camera preview texture through the filter drawer into an offscreen buffer sized to the
 * stage. glSetup creates the drawer and buffer, and bindStateHandler supplies the settings. Until
 * both have happened, and whenever the filter at its intensity has no effect, the input texture is
 * returned unchanged.
 */
package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.GlFilterDrawer

/** Shows the camera preview through the filter of [FilterSettings]. */
open class GlFilterOperation : GlOperation() {

  private var settings: FilterSettings? = null
  private var drawer: GlFilterDrawer? = null
  private var frameBuffer: GlFrameBufferTexture? = null

  override fun glSetup() {
    drawer = GlFilterDrawer()
    frameBuffer = GlFrameBufferTexture(stageWidth, stageHeight)
  }

  override fun bindStateHandler(stateHandler: StateHandler) {
    settings = stateHandler.getStateModel(FilterSettings::class.java)
    stateHandler.registerSettingsEventListener(this)
  }

  override fun doOperation(texture: GlTexture): GlTexture {
    val settings = settings ?: return texture
    val drawer = drawer ?: return texture
    val buffer = frameBuffer ?: return texture
    val filter = settings.filter
    val intensity = settings.intensity
    if (!drawer.hasEffect(filter, intensity)) return texture
    buffer.changeSize(stageWidth, stageHeight)
    buffer.startRecord(true)
    // stopRecord sits in finally, so a draw that throws still ends recording into the buffer.
    val drawn = try {
      drawer.draw(texture, filter, intensity)
    } finally {
      buffer.stopRecord()
    }
    // If the drawer reports it drew nothing, the buffer is not used and the input goes on.
    return if (drawn) buffer else texture
  }
}
