package ly.img.android.pesdk.backend.model

/**
 * Routes named events to the handlers of one class: synchronous, main-thread and worker tables
 * (of [Call]s, by event name), and the init call that replays earlier events when an object is
 * registered.
 */
interface EventAccessorInterface {
  val synchronyCalls: Map<String, *>
  val mainThreadCalls: Map<String, *>
  val workerThreadCalls: Map<String, *>
  val initCall: Call<*>

  fun interface Call<T> {
    /** [isInit] is true when the init call replays events that were raised before registration. */
    fun onNext(eventSet: EventSetInterface, target: T, isInit: Boolean)
  }
}
