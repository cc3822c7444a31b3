package ly.img.android.pesdk.backend.operator.rox

import kotlin.math.abs
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * One step of the render chain of a [RoxOperator]. An operation renders what it is asked for
 * ([doOperation]) and pulls its input from the operation before it ([requestSourceAsTexture]).
 * The last result is kept and handed out again for the same request until the operation, or one
 * before it, is flagged dirty.
 */
abstract class RoxOperation : StateHandlerBindable {

  override lateinit var stateHandler: StateHandler

  /** The operator that runs this operation; set when it is put in a chain. */
  var operator: RoxOperator? = null
    internal set

  /** The operation this one takes its input from, null for the first one. */
  internal var sourceOperation: RoxOperation? = null

  /** False for operations whose result must be rendered each time. */
  protected var canCache = true

  @Volatile
  var isDirty = true
    internal set

  /** True if the last result misses something that is still loading. */
  var isIncomplete = false
    private set

  private var lastResult: GlTexture? = null
  private var lastRequest: Request? = null

  val isHeadlessRendered: Boolean
    get() = operator?.isHeadlessRendered ?: false

  /**
   * Full sized textures this operation holds, relative to one of the requested size. Operations
   * override either this or [getEstimatedMemoryConsumptionFactor]; read this one.
   */
  open val estimatedMemoryConsumptionFactor: Float
    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("estimatedMemoryFactor")
    get() = getEstimatedMemoryConsumptionFactor()

  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("estimatedMemoryFactorOf")
  open fun getEstimatedMemoryConsumptionFactor(): Float = 1f

  /** Renders [requested] and returns the result, or null if this operation adds nothing. */
  protected abstract fun doOperation(requested: Requested): GlTexture?

  /** Marks the result of this and of all following operations as outdated. */
  open fun flagAsDirty() {
    val operator = operator
    if (operator != null) operator.flagAsDirty(this) else isDirty = true
  }

  fun flagAsIncomplete() {
    isIncomplete = true
  }

  /** Returns the result for [requested], from the cache if nothing changed since. */
  open fun render(requested: Requested): GlTexture? {
    val cached = lastResult
    val previous = lastRequest
    if (canCache && !isDirty && cached != null && previous != null && isSameRequest(previous, requested)) {
      return cached
    }
    isDirty = false
    isIncomplete = false
    val result = doOperation(requested)
    lastResult = result
    (lastRequest ?: Request.obtain().also { lastRequest = it }).set(requested)
    // An incomplete result is rendered again the next time.
    if (isIncomplete) isDirty = true
    return result
  }

  /**
   * The result of the operations before this one for [request]; operations that add nothing are
   * skipped. An operation rendering an incomplete source is incomplete itself.
   */
  protected fun requestSourceAsTexture(request: Requested): GlTexture {
    var source = sourceOperation
    while (source != null) {
      val result = source.render(request)
      if (source.isIncomplete) flagAsIncomplete()
      if (result != null) return result
      source = source.sourceOperation
    }
    // No operation before this one has an image: an empty one.
    return emptyTexture.apply {
      changeSize(request.width, request.height)
      startRecord(true)
      stopRecord()
    }
  }

  private val emptyTexture by lazy { GlFrameBufferTexture() }

  /** Called when the operator drops its chain. */
  open fun onOperatorReleased() {}

  private fun isSameRequest(a: Requested, b: Requested) =
    a.isPreviewMode == b.isPreviewMode &&
      abs(a.sourceSample - b.sourceSample) < 0.0001f &&
      a.region == b.region &&
      a.transformation == b.transformation
}
