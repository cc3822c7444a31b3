package ly.img.android.pesdk.backend.model.chunk

/**
 * A pool of at most [maxSize] recycled objects; [factory] makes new ones when the pool is empty.
 */
open class Recycler<T : Recyclable>(private val maxSize: Int, private val factory: () -> T) {
  private val pool = ArrayDeque<T>()

  fun obtain(): T = synchronized(pool) { pool.removeLastOrNull() } ?: factory()

  fun recycle(obj: T) {
    val next = obj.alsoRecyclable
    obj.alsoRecyclable = null
    obj.onRecycle()
    synchronized(pool) {
      if (pool.size < maxSize) pool.addLast(obj)
    }
    next?.recycle()
  }
}
