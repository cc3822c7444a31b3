/*
 * Pools up to 100 Rects across threads; obtain reuses the most recently returned one or makes a
 * new one.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

/** A pool of [Rect]s. */
object RectRecycler {
  private const val MAX_SIZE = 100
  private val pool = ArrayDeque<Rect>()

  @JvmStatic
  fun obtain(): Rect = synchronized(pool) { pool.removeLastOrNull() } ?: Rect()

  @JvmStatic
  fun obtain(left: Int, top: Int, right: Int, bottom: Int): Rect = obtain().also { it.set(left, top, right, bottom) }

  @JvmStatic
  fun recycle(rect: Rect) {
    // The rect is emptied before pooling, so obtain hands out an all-zero rect.
    rect.setEmpty()
    synchronized(pool) {
      if (pool.size < MAX_SIZE) pool.addLast(rect)
    }
  }
}
