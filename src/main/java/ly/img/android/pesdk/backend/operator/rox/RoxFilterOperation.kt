package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** Applies the filter of [FilterSettings] at its intensity. */
class RoxFilterOperation : RoxGlOperation() {

  private val settings: FilterSettings by stateHandlerResolve()
  private val drawer by SetupInit { GlFilterDrawer() }
  private val resultTexture by SetupInit { GlFrameBufferTexture() }

  override val estimatedMemoryConsumptionFactor = 1f

  override fun doOperation(requested: Requested): GlTexture? {
    val filter = settings.filter
    val intensity = settings.intensity
    if (!drawer.hasEffect(filter, intensity)) return null
    val source = requestSourceAsTexture(requested)
    var drawn = false
    renderInto(resultTexture, requested) { drawn = drawer.draw(source, filter, intensity) }
    // A filter whose lookup image can't be read leaves the image as it is.
    return if (drawn) resultTexture else source
  }
}
