/*
 * Checks, under Robolectric, that the adjustment panel's local history puts brightness back on
 * undo and forward on redo, and which events the state handler sends meanwhile: each step first
 * sends a preview-dirty event flagged as a revert, then the undo or redo event, not flagged.
 */
package ly.img.android.pesdk.ui.panels

import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdjustmentHistoryTest {

  @Test
  fun theAdjustmentToolUndoesAndRedoesItsFirstChange() {
    val app = RuntimeEnvironment.getApplication()
    IMGLY.initSDK(app)
    val stateHandler = StateHandler(app, SettingsList(IMGLYProduct.PESDK))
    val adjustments = stateHandler[ColorAdjustmentSettings::class]
    val events = ArrayList<String>()
    // Only these three events are recorded, each as its name followed by its revert flag.
    stateHandler.addEventCallback({ event, isRevert -> events += "$event $isRevert" },
      "ColorAdjustmentSettings.PREVIEW_DIRTY", "HistoryState.UNDO", "HistoryState.REDO")
    val panel = AdjustmentToolPanel(stateHandler)

    // As the tool opens, then as the slider's thumb is let go.
    panel.saveInitialState()
    adjustments.brightness = 0.5f
    panel.saveLocalState()
    // Events sent while setting up are dropped, so the list checked below holds only those from
    // undo and redo.
    events.clear()

    panel.undoLocalState()
    // Undo goes back to the state that saveInitialState stored, when brightness was still 0.
    assertEquals(0f, adjustments.brightness, 0f)
    panel.redoLocalState()
    assertEquals(0.5f, adjustments.brightness, 0f)
    val reverted = "ColorAdjustmentSettings.PREVIEW_DIRTY true"
    assertEquals(listOf(reverted, "HistoryState.UNDO false", reverted, "HistoryState.REDO false"), events)
  }
}
