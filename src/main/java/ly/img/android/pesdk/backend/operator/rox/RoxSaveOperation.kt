package ly.img.android.pesdk.backend.operator.rox

import android.os.Process
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo

/**
 * The end of the export chain: each render runs one step of the saver for the export format,
 * until the result is written and the export is reported done.
 */
class RoxSaveOperation : RoxGlOperation() {

  private val saveState: EditorSaveState by stateHandlerResolve()
  private val progressState: ProgressState by stateHandlerResolve()

  init {
    canCache = false
  }

  override val estimatedMemoryConsumptionFactor = 0f

  override fun doOperation(requested: Requested): GlTexture? {
    if (!saveState.isInExportMode) return null
    val saver = saveState.currentSaver ?: createSaver().also {
      saveState.currentSaver = it
      progressState.notifyExportStart()
    }
    val lowPriority = isHeadlessRendered && lowPriorityUsers.get() > 0
    val priority = Process.getThreadPriority(Process.myTid())
    if (lowPriority) Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
    val done = try {
      saver.process()
    } catch (e: Exception) {
      Log.e(TAG, "Export failed", e)
      // As when no output uri could be prepared, the result is handed back without one.
      saveState.outputUri = null
      true
    } finally {
      if (lowPriority) Process.setThreadPriority(priority)
    }
    if (done) {
      saveState.currentSaver = null
      progressState.notifyExportFinish()
      saveState.notifyExportDone()
    }
    return null
  }

  /** The result of the chain for [region] of the output, at [sourceSample] output units per pixel. */
  fun requestResult(region: MultiRect, sourceSample: Float): GlTexture {
    val request = Request.obtain()
    request.setIsPreviewMode(false)
    request.setRegion(region, sourceSample, 0)
    val result = requestSourceAsTexture(request)
    request.recycle()
    return result
  }

  /** The memory the chain needs per requested pixel, in full textures. */
  val chainMemoryFactor: Float
    get() {
      var factor = 0f
      var operation = sourceOperation
      while (operation != null) {
        factor += operation.estimatedMemoryConsumptionFactor
        operation = operation.sourceOperation
      }
      return factor
    }

  private fun createSaver(): AbstractRoxSaver = when (saveState.determineExportFormat()) {
    ExportFormat.IMAGE_PNG -> RoxSaverPNG(this)
    ExportFormat.VIDEO_MP4 -> RoxSaverVideo(this)
    else -> RoxSaverJPEG(this)
  }

  companion object {
    private const val TAG = "RoxSaveOperation"
    private val lowPriorityUsers = AtomicInteger(0)

    /** While an editor is shown, exports without a preview render at background priority. */
    @JvmStatic
    fun acquireLowPriorityBackgroundEncoding() {
      lowPriorityUsers.incrementAndGet()
    }

    @JvmStatic
    fun releaseLowPriorityBackgroundEncoding() {
      lowPriorityUsers.updateAndGet { (it - 1).coerceAtLeast(0) }
    }
  }
}
