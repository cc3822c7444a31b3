package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Tells whether the editor is loading its source or exporting, and how far the export got.
 */
open class ProgressState : ImglyState() {

  object Event {
    private const val CLASS = "ProgressState"
    const val LOADING_START = "$CLASS.LOADING_START"
    const val LOADING_FINISH = "$CLASS.LOADING_FINISH"
    const val EXPORT_START = "$CLASS.EXPORT_START"
    const val EXPORT_PROGRESS = "$CLASS.EXPORT_PROGRESS"
    const val EXPORT_FINISH = "$CLASS.EXPORT_FINISH"
  }

  /** Called with the export progress, from 0 to 1, while the result is saved. */
  fun interface OnResultSaveProgress {
    fun onResultSaveProgress(progress: Float)
  }

  private val loadingCount = AtomicInteger(0)

  @Volatile
  private var exportRunning = false

  @Volatile
  private var onResultSaveProgress: OnResultSaveProgress? = null

  /** The progress of the running export, from 0 to 1. */
  @Volatile
  var exportProgress: Float = 0f
    private set

  fun isLoadingRunning() = loadingCount.get() > 0

  fun isExportRunning() = exportRunning

  fun setOnResultSaveProgressCallback(callback: OnResultSaveProgress?) {
    onResultSaveProgress = callback
  }

  fun notifyLoadingStart() {
    if (loadingCount.getAndIncrement() == 0) dispatchEvent(Event.LOADING_START)
  }

  fun notifyLoadingFinish() {
    // Finishing more often than started does not go below idle.
    if (loadingCount.getAndUpdate { (it - 1).coerceAtLeast(0) } == 1) dispatchEvent(Event.LOADING_FINISH)
  }

  fun notifyExportStart() {
    if (!exportRunning) {
      exportRunning = true
      exportProgress = 0f
      dispatchEvent(Event.EXPORT_START)
    }
  }

  /** Sets the export progress from the rendered part of the whole, e.g. frames. */
  fun setExportProgress(done: Long, total: Long) {
    exportProgress = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    onResultSaveProgress?.onResultSaveProgress(exportProgress)
    dispatchEvent(Event.EXPORT_PROGRESS)
  }

  fun notifyExportFinish() {
    if (exportRunning) {
      exportRunning = false
      exportProgress = 1f
      onResultSaveProgress?.onResultSaveProgress(1f)
      onResultSaveProgress = null
      dispatchEvent(Event.EXPORT_FINISH)
    }
  }
}
