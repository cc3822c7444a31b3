package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A thread-safe set that holds its entries weakly. Reading goes over a snapshot, so entries may be
 * added or removed while it is read.
 */
open class WeakSet<T : Any> {
  private val references = CopyOnWriteArrayList<WeakReference<T>>()

  /** Adds [obj] unless this very instance is in the set already; drops collected entries. */
  fun addOnceStrict(obj: T): Boolean = synchronized(references) {
    references.removeAll { it.get() == null }
    if (references.any { it.get() === obj }) {
      false
    } else {
      references.add(WeakReference(obj))
    }
  }

  fun remove(obj: T) {
    synchronized(references) {
      references.removeAll { it.get().let { value -> value == null || value === obj } }
    }
  }

  /** Calls [block] with the index of each entry and its object, or null where it was collected. */
  fun read(block: (index: Int, weakObject: T?) -> Unit) {
    references.forEachIndexed { index, reference -> block(index, reference.get()) }
  }
}

/** A [WeakSet] of listeners that calls each listener still alive through [forEach]. */
open class WeakCallSet<T : Any> : WeakSet<T>(), Iterable<T> {
  fun add(listener: T) = addOnceStrict(listener)

  override fun iterator(): Iterator<T> {
    val alive = ArrayList<T>()
    read { _, listener -> if (listener != null) alive.add(listener) }
    return alive.iterator()
  }
}
