package ly.img.android.pesdk.backend.model.constant

/** How an [ly.img.android.pesdk.backend.model.state.manager.ImglySettings] value is dumped for undo and restored. */
enum class RevertStrategy {
    /** Not part of the history: nothing is dumped or restored. */
    NONE,
    /** The value itself is kept in the dump (immutable values). */
    PRIMITIVE,
    /** A clone of the value is kept in the dump and set back on revert. */
    CLONE_REVERT,
    /** A list of layer settings: each layer's own state is dumped and the list refilled in place. */
    SETTINGS_LIST_REVERT,
    /** The value implements `Revertible` and restores itself from its own dump. */
    REVERTIBLE_INTERFACE
}
