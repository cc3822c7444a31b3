package ly.img.android.pesdk.backend.operator.rox.saver

import android.net.Uri
import java.io.IOException
import java.io.OutputStream
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

/**
 * Writes the export of one format in steps: each [process] call renders and encodes a part of the
 * result (a tile, a frame) through [saveOperation], on the GL thread.
 */
abstract class AbstractRoxSaver(protected val saveOperation: RoxSaveOperation) {

  protected val stateHandler: StateHandler
    get() = saveOperation.stateHandler
  protected val saveState: EditorSaveState
    get() = stateHandler.getStateModel(EditorSaveState::class.java)
  protected val progressState: ProgressState
    get() = stateHandler.getStateModel(ProgressState::class.java)

  private var isStarted = false

  /** Runs the next step; true once the result is written and all is released. */
  fun process(): Boolean {
    var done = true
    try {
      if (!isStarted) {
        isStarted = true
        onSaveStart()
      }
      done = processChunk()
    } finally {
      if (done) onSaveFinish()
    }
    return done
  }

  protected abstract fun onSaveStart()

  /** Renders and writes the next part; true if it was the last one. */
  protected abstract fun processChunk(): Boolean

  /** Completes the file and frees what the export held; also runs after a failure. */
  protected abstract fun onSaveFinish()

  /** The part of the transformed image that is exported. */
  protected fun obtainExportRegion(): MultiRect =
    stateHandler.getStateModel(TransformSettings::class.java).getCropRect(MultiRect.obtain())

  protected val outputUri: Uri
    get() = saveState.outputUri ?: throw IOException("No output uri prepared")

  protected fun openOutputStream(): OutputStream =
    stateHandler.context?.contentResolver?.openOutputStream(outputUri)
      ?: throw IOException("Can't write to $outputUri")
}
