package ly.img.android.pesdk.utils

import java.util.TreeMap

/**
 * A sorted map that keeps at most [capacity] entries: when a put goes past it, the entry put
 * longest ago is forgotten.
 */
class ForgettableTreeMap<K, V>(private val capacity: Int) : TreeMap<K, V>() where K : Number, K : Comparable<K> {
  private val putOrder = LinkedHashSet<K>()

  override fun put(key: K, value: V): V? {
    val previous = super.put(key, value)
    putOrder.remove(key)
    putOrder.add(key)
    while (size > capacity) {
      val eldest = putOrder.first()
      putOrder.remove(eldest)
      super.remove(eldest)
    }
    return previous
  }

  override fun remove(key: K): V? {
    putOrder.remove(key)
    return super.remove(key)
  }

  override fun clear() {
    putOrder.clear()
    super.clear()
  }

  /** The entry whose key is closest to [key]; on a tie the lower one. */
  fun nearestEntry(key: K): Map.Entry<K, V>? {
    val lower = floorEntry(key)
    val higher = ceilingEntry(key)
    if (lower == null || higher == null) return lower ?: higher
    val target = key.toDouble()
    return if (target - lower.key.toDouble() <= higher.key.toDouble() - target) lower else higher
  }
}
