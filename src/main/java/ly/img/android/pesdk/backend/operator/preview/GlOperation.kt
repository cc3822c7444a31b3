package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * A step of the camera preview: turns an input texture into an output texture on the GL thread.
 * [glSetup] runs before the first [render] and again after [flagAsDirty] was called for a new
 * stage size.
 */
abstract class GlOperation {

  /** The size of the preview stage in pixels. */
  @JvmField
  protected var stageWidth = 1

  @JvmField
  protected var stageHeight = 1

  private var needSetup = true

  @Volatile
  var isDirty = true
    private set

  /** Sets up the GL resources; called on the GL thread. */
  protected abstract fun glSetup()

  abstract fun doOperation(texture: GlTexture): GlTexture?

  /** Reads the models this operation depends on. */
  abstract fun bindStateHandler(stateHandler: StateHandler)

  /** Marks the output as outdated. */
  open fun flagAsDirty() {
    isDirty = true
  }

  /** Sets the stage size; resources sized to it are set up again. */
  fun setStageSize(width: Int, height: Int) {
    if (width != stageWidth || height != stageHeight) {
      stageWidth = width.coerceAtLeast(1)
      stageHeight = height.coerceAtLeast(1)
      needSetup = true
    }
  }

  /** Sets up if needed and renders [texture]. */
  fun render(texture: GlTexture): GlTexture? {
    if (needSetup) {
      needSetup = false
      glSetup()
    }
    isDirty = false
    return doOperation(texture)
  }
}
