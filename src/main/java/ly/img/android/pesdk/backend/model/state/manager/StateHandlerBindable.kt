package ly.img.android.pesdk.backend.model.state.manager

/**
 * Something that reads its models from a [StateHandler].
 */
interface StateHandlerBindable {
  var stateHandler: StateHandler
}

/** Resolves the model [T] from the bound [StateHandler] on first use. */
inline fun <reified T : Settings<*>> StateHandlerBindable.stateHandlerResolve(): Lazy<T> =
  lazy { stateHandler.getStateModel(T::class.java) }
