package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.model.state.manager.Settings

/**
 * What a handler sees of the registration that calls it.
 */
interface EventSetInterface {
  /** True if [event] has been raised at least once before. */
  fun hasInitCall(event: String): Boolean

  fun <T : Settings<*>> getStateModel(stateClass: Class<T>): T

  /** Runs [callback] on the main thread after [timeOutInMillis]; setting it again restarts the wait. */
  fun <T> setTimeOut(timeOutInMillis: Int, target: T, callback: TimeOutCallback<T>)

  fun interface TimeOutCallback<T> {
    fun onTimeOut(eventSet: EventSetInterface, target: T)
  }
}
