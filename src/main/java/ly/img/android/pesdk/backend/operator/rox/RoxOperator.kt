package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * Runs the chains of [RoxOperation]s: the preview chain of [EditorShowState.getRoxOperationClasses]
 * and the export chain set by [setExportOperations]. Each chain is pulled from its last operation,
 * which draws to the screen or saves the result.
 *
 * @param isHeadlessRendered true if no preview is shown while this operator renders.
 */
class RoxOperator(private val stateHandler: StateHandler, val isHeadlessRendered: Boolean) {

  private val showState = stateHandler.getStateModel(EditorShowState::class.java)

  private var previewOperations: List<RoxOperation>? = null
  private var exportOperations: List<RoxOperation> = emptyList()

  /** Builds the export chain; the operations run in the given order. */
  fun setExportOperations(vararg operations: Class<out RoxOperation>) {
    release(exportOperations)
    exportOperations = createChain(operations)
  }

  /**
   * Renders one pass: of the preview chain if [isPreview], else of the export chain. An incomplete
   * preview asks for another pass.
   */
  fun render(isPreview: Boolean) {
    val chain = if (isPreview) {
      previewOperations ?: createChain(showState.getRoxOperationClasses()).also { previewOperations = it }
    } else {
      exportOperations
    }
    val last = chain.lastOrNull() ?: return
    val request = Request.obtain()
    request.setIsPreviewMode(isPreview)
    last.render(request)
    request.recycle()
    if (isPreview && last.isIncomplete) showState.callPreviewDirty()
  }

  /** Marks [operation] and every operation after it as outdated and asks for a new preview. */
  internal fun flagAsDirty(operation: RoxOperation) {
    var changed = false
    for (chain in listOfNotNull(previewOperations, exportOperations)) {
      val index = chain.indexOf(operation)
      if (index < 0) continue
      for (i in index until chain.size) {
        // The last operation is flagged by the preview's own dirty event: that needs no new one.
        if (!chain[i].isDirty && i < chain.size - 1) changed = true
        chain[i].isDirty = true
      }
    }
    if (changed && !isHeadlessRendered) showState.callPreviewDirty()
  }

  /** Drops both chains. */
  fun release() {
    previewOperations?.let { release(it) }
    previewOperations = null
    release(exportOperations)
    exportOperations = emptyList()
  }

  private fun release(chain: List<RoxOperation>) {
    chain.forEach {
      stateHandler.unregisterSettingsEventListener(it)
      it.onOperatorReleased()
    }
  }

  private fun createChain(classes: Array<out Class<out RoxOperation>>): List<RoxOperation> {
    val chain = ArrayList<RoxOperation>(classes.size)
    for (operationClass in classes) {
      val operation = operationClass.getDeclaredConstructor().newInstance()
      operation.stateHandler = stateHandler
      operation.operator = this
      operation.sourceOperation = chain.lastOrNull()
      chain.add(operation)
      stateHandler.registerSettingsEventListener(operation)
    }
    return chain
  }
}
