package ly.img.android.pesdk.backend.model.chunk

/**
 * An object that comes from a pool and goes back to it with [recycle].
 * Recycling also recycles the chained [alsoRecyclable], so a whole chain is returned at once.
 */
interface Recyclable : AutoCloseable {
  var alsoRecyclable: Recyclable?

  fun recycle()

  /** Resets the state before the object goes back into its pool. */
  fun onRecycle()

  override fun close() = recycle()
}

/** Hands [this] to [mark], which recycles it together with its other objects. */
infix fun <T : Recyclable> T.setRecycler(mark: RecyclerMark?): T = also { mark?.recycleLater(it) }
