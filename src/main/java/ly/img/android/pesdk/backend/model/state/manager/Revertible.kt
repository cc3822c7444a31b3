package ly.img.android.pesdk.backend.model.state.manager

/**
 * A value that makes its own history dump ([RevertStrategy.REVERTIBLE_INTERFACE]).
 */
interface Revertible {
  fun createSaveState(): Any?
  fun revertState(saveState: Any?)
}
