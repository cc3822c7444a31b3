package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Exports in the background, without the editor: for hosts that take the result as a broadcast.
 * The settings of the editor are copied, rendered headless into the output the editor prepared,
 * and the result is sent as a broadcast with the host's action.
 */
object RenderServiceDispatcher {

  /**
   * Starts the background export of [stateHandler]'s editing if [resultBroadcastAction] is set;
   * without an action the editor exports itself and nothing happens here.
   */
  @JvmStatic
  fun startExport(context: Context, stateHandler: StateHandler, resultBroadcastAction: String?, resultBroadcastPermission: String?) {
    val action = resultBroadcastAction ?: return
    val appContext = context.applicationContext
    val editorSaveState = stateHandler.getStateModel(EditorSaveState::class.java)
    val settingsList = stateHandler.createSettingsListDump()
    val headless = StateHandler(appContext, settingsList)
    val saveState = headless.getStateModel(EditorSaveState::class.java)
    // Clears the cached AUTO format, so the export format comes from the copied SaveSettings.
    saveState.reset()
    saveState.outputUri = editorSaveState.outputUri
    // Lets the editor close: the export goes on without it.
    editorSaveState.notifyExportStartedInBackground()
    saveState.saveResult(appContext) { handler, inputUri, outputUri ->
      val result = EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_DONE).apply {
        setProduct(handler.product)
        setSourceUri(inputUri)
        setResultUri(outputUri)
        setSettingsList(handler.createSettingsListDump())
      }
      appContext.sendBroadcast(result.intent.setAction(action), resultBroadcastPermission)
      handler.release()
    }
  }
}
