package ly.img.android.pesdk.backend.model

import java.util.IdentityHashMap

/**
 * A read-only live view of [list] in which each element is shown through [wrap] (or as it is, if
 * [wrap] is null), followed by [extraCount] items made by [extraItem]. Each element keeps the
 * same wrapper while it is in the list.
 */
class DelegateWrapperList<T, R>(
  private val list: List<T>,
  private val wrap: ((T) -> R)?,
  private val extraCount: Int,
  private val extraItem: (Int) -> R
) : AbstractList<R>() {

  private val wrappers = IdentityHashMap<Any?, R>()
  private val extras = HashMap<Int, R>()

  override val size: Int
    get() = list.size + extraCount

  @Suppress("UNCHECKED_CAST")
  override fun get(index: Int): R = synchronized(wrappers) {
    if (index < list.size) {
      val item = list[index]
      val wrap = wrap ?: return item as R
      wrappers.getOrPut(item) { wrap(item) }.also {
        // Forget the wrappers of elements that left the list.
        if (wrappers.size > list.size) wrappers.keys.retainAll(list.toSet())
      }
    } else {
      if (index >= size) throw IndexOutOfBoundsException("Index $index, size $size")
      extras.getOrPut(index - list.size) { extraItem(index - list.size) }
    }
  }
}
