package ly.img.android.pesdk.backend.operator.rox

import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A [RoxOperation] that renders with GL. Its [SetupInit] values and [glSetup] run on the GL thread
 * before the first render, and again after the GL context was lost.
 */
abstract class RoxGlOperation : RoxOperation() {

  /** True until [glSetup] succeeded in the current GL context. */
  protected var needSetup = true
    private set
  private var needBlocksInit = true
  private var contextWatch: GlObject? = null

  private val setupBlocks = ArrayList<SetupInit<*>>()

  val uiDensity: Float
    get() = PESDK.getAppResource().displayMetrics.density

  /** A value created on the GL thread before the first render of each GL context. */
  inner class SetupInit<T>(private val initializer: () -> T) {
    private var value: Any? = null

    init {
      setupBlocks.add(this)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      @Suppress("UNCHECKED_CAST")
      return value as T
    }

    internal fun init() {
      value = initializer()
    }
  }

  /** Prepares GL resources; false retries before the next render. */
  protected open fun glSetup(): Boolean = true

  /** The GL context is gone: its resources were freed with it. */
  protected open fun onRelease() {
    needBlocksInit = true
    needSetup = true
    flagAsDirty()
  }

  /** Sizes [target] to [requested] and records [draw] into it. */
  protected inline fun renderInto(target: GlFrameBufferTexture, requested: Requested, draw: () -> Unit): GlFrameBufferTexture {
    target.changeSize(requested.width, requested.height)
    target.startRecord(true)
    try {
      draw()
    } finally {
      target.stopRecord()
    }
    return target
  }

  override fun render(requested: Requested): GlTexture? {
    if (needBlocksInit) {
      needBlocksInit = false
      needSetup = true
      // Only notices the loss of the context; owns no GL resources itself.
      contextWatch = object : GlObject() {
        override fun onRelease() = this@RoxGlOperation.onRelease()
        override fun onRebound() = this@RoxGlOperation.onRelease()
      }
      setupBlocks.forEach { it.init() }
    }
    if (needSetup) needSetup = !glSetup()
    if (needSetup) {
      flagAsIncomplete()
      return null
    }
    return super.render(requested)
  }
}

