package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

/**
 * Collects obtained objects in a chain behind itself; recycling the mark recycles all of them.
 * A pooled [Rect] can be held in [wrappedObj]; it goes back to [RectRecycler] with the mark.
 */
class RecyclerMark private constructor() : Recyclable {
  override var alsoRecyclable: Recyclable? = null

  /** The end of the chain; new objects are linked behind it. */
  var last: Recyclable = this

  var wrappedObj: Any? = null

  fun <T : Recyclable> recycleLater(obj: T): T {
    if (obj === last) return obj
    last.alsoRecyclable = obj
    var end: Recyclable = obj
    while (true) end = end.alsoRecyclable ?: break
    last = end
    return obj
  }

  fun <T : Recyclable> captureRecycleAble(obj: T): T = recycleLater(obj)

  inline fun <R> recycleWithResult(block: (RecyclerMark) -> R): R = try {
    block(this)
  } finally {
    recycle()
  }

  override fun recycle() = Companion.recycle(this)

  override fun onRecycle() {
    last = this
    (wrappedObj as? Rect)?.let(RectRecycler::recycle)
    wrappedObj = null
  }

  companion object : Recycler<RecyclerMark>(100, { RecyclerMark() })
}
