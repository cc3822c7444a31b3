package ly.img.android.pesdk.backend.model.state.manager

/**
 * A listener that a settings object calls directly with each event it dispatches
 * ([Settings.addCallback]).
 */
interface EventListenerInterface {
  fun onStateChangeEvent(event: String)
}
