/*
 * Wraps one registered listener object so the event dispatcher can run its accessor's handlers on
 * it, holding the object weakly so calls stop once it is collected or released. Construction runs
 * the accessor's init call once with isInit true. callSync, callMain and callWork look the event
 * up in one of the accessor's three handler maps and run the handler with isInit false. Timeouts
 * that handlers set are posted to the main looper and kept per callback, and releaseInstance
 * cancels all pending ones.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface

/**
 * One registered object with the accessors of its class. The object is held weakly, so that a
 * registration never keeps it alive; after [releaseInstance] no handler reaches it.
 */
class EventCallWrapper(
  target: Any,
  private val accessor: EventAccessorInterface,
  private val initStates: Set<String>,
  private val stateHandler: StateHandler
) : EventSetInterface {
  private val targetReference = WeakReference(target)
  private val timeOuts = HashMap<EventSetInterface.TimeOutCallback<*>, Runnable>()
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  init {
    @Suppress("UNCHECKED_CAST")
    (accessor.initCall as EventAccessorInterface.Call<Any>).onNext(this, target, true)
  }

  override fun hasInitCall(event: String) = synchronized(initStates) { initStates.contains(event) }

  override fun <T : Settings<*>> getStateModel(stateClass: Class<T>): T = stateHandler.getStateModel(stateClass)

  override fun <T> setTimeOut(timeOutInMillis: Int, target: T, callback: EventSetInterface.TimeOutCallback<T>) {
    val runnable = Runnable {
      // Removing the entry before calling lets onTimeOut arm a new timeout for the same callback
      // without it being dropped.
      synchronized(timeOuts) { timeOuts.remove(callback) }
      callback.onTimeOut(this, target)
    }
    // put returns the runnable already stored for this callback, and cancelling it means a second
    // setTimeOut with the same callback replaces the first, so only the latest target gets
    // onTimeOut.
    synchronized(timeOuts) { timeOuts.put(callback, runnable) }?.let { handler.removeCallbacks(it) }
    handler.postDelayed(runnable, timeOutInMillis.toLong())
  }

  fun callSync(event: String, isRevert: Boolean) = call(accessor.synchronyCalls, event)

  fun callMain(event: String, isRevert: Boolean) = call(accessor.mainThreadCalls, event)

  fun callWork(event: String, isRevert: Boolean) = call(accessor.workerThreadCalls, event)

  private fun call(calls: Map<String, *>, event: String) {
    val target = targetReference.get() ?: return
    @Suppress("UNCHECKED_CAST")
    (calls[event] as EventAccessorInterface.Call<Any>?)?.onNext(this, target, false)
  }

  fun releaseInstance() {
    targetReference.clear()
    synchronized(timeOuts) {
      timeOuts.values.forEach { handler.removeCallbacks(it) }
      timeOuts.clear()
    }
  }
}

/** The init call of a class that has no accessor: nothing to replay. */
class DefaultInitCall : EventAccessorInterface.Call<Any?> {
  override fun onNext(eventSet: EventSetInterface, target: Any?, isInit: Boolean) {}
}
