/*
 * Fans out one event name to EventCallWrapper objects in three WeakSets: one called synchronously
 * inside callAll, one on the main thread and one on a sequenced worker runnable. For each revert
 * flag, an AtomicBoolean marks a pending main or worker run. callAll schedules a run only when it
 * flips that flag from false to true, and the run clears the flag before calling, so triggers made
 * while a run is pending merge into that run. read hands over nullable objects, and null ones are
 * skipped.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakSet

class EventCaller(private val event: String) {
  private val objects: WeakSet<EventCallWrapper> = WeakSet()
  private val mainThreadObjects: WeakSet<EventCallWrapper> = WeakSet()
  private val workerThreadObjects: WeakSet<EventCallWrapper> = WeakSet()

  private val waitForMainThreadCalled = AtomicBoolean(false)
  private val waitForMainThreadRevertCalled = AtomicBoolean(false)
  private val waitForWorkerThreadCalled = AtomicBoolean(false)
  private val waitForWorkerThreadRevertCalled = AtomicBoolean(false)

  private val mainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
    override fun run() {
      callFromMainThread(false)
    }
  }
  private val mainThreadRunnableRevert = object : ThreadUtils.MainThreadRunnable() {
    override fun run() {
      callFromMainThread(true)
    }
  }

  private val workerEventThread = object : ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
    override fun run() {
      callFromWorkerThread(false)
    }
  }

  private val workerEventRevertThread = object : ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
    override fun run() {
      callFromWorkerThread(true)
    }
  }

  fun addSyncCall(obj: EventCallWrapper) {
    objects.addOnceStrict(obj)
  }

  fun addMainCall(obj: EventCallWrapper) {
    mainThreadObjects.addOnceStrict(obj)
  }

  fun addWorkCall(obj: EventCallWrapper) {
    workerThreadObjects.addOnceStrict(obj)
  }

  /**
   * The order is sync wrappers first, then the worker run, then the main-thread run.
   */
  fun callAll(isRevert: Boolean) {
    objects.read { i, weakObject ->
      weakObject?.callSync(event, isRevert)
    }

    if (isRevert) {
      if (waitForWorkerThreadRevertCalled.compareAndSet(false, true)) {
        // On the UI thread the worker run goes through invoke(); on any other thread run() calls
        // the worker wrappers directly on the calling thread.
        if (ThreadUtils.thisIsUiThread()) workerEventRevertThread.invoke()
        else workerEventRevertThread.run()
      }
    } else {
      if (waitForWorkerThreadCalled.compareAndSet(false, true)) {
        if (ThreadUtils.thisIsUiThread()) workerEventThread.invoke()
        else workerEventThread.run()
      }
    }

    if (isRevert) {
      if (waitForMainThreadRevertCalled.compareAndSet(false, true)) ThreadUtils.runOnMainThread(mainThreadRunnableRevert)
    } else {
      if (waitForMainThreadCalled.compareAndSet(false, true)) ThreadUtils.runOnMainThread(mainThreadRunnable)
    }
  }

  /**
   * The flag is cleared before the wrappers run, so a trigger raised during the calls schedules a
   * new run and is not lost.
   */
  fun callFromMainThread(isRevert: Boolean) {
    if (isRevert) waitForMainThreadRevertCalled.set(false)
    else waitForMainThreadCalled.set(false)

    mainThreadObjects.read { i, weakObject ->
      weakObject?.callMain(event, isRevert)
    }
  }

  /**
   * Mirrors callFromMainThread for the worker set, clearing the matching worker flag first.
   */
  fun callFromWorkerThread(isRevert: Boolean) {
    if (isRevert) waitForWorkerThreadRevertCalled.set(false)
    else waitForWorkerThreadCalled.set(false)

    workerThreadObjects.read { i, weakObject ->
      weakObject?.callWork(event, isRevert)
    }
  }
}
