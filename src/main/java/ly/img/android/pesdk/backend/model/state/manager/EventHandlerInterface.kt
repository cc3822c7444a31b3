package ly.img.android.pesdk.backend.model.state.manager

interface EventHandlerInterface {
  fun register(obj: Any)
  fun unregister(obj: Any)
  fun triggerEventCall(event: String, isRevert: Boolean)
}

/** The accessors' handler type, by the name the dispatcher uses. */
typealias Call = ly.img.android.pesdk.backend.model.EventAccessorInterface.Call<*>
