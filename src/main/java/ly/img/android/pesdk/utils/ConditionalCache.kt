package ly.img.android.pesdk.utils

/** Holds one cached value, which the holder releases through [finalize]. */
class ConditionalCache<T>(val finalize: (T) -> Unit = {}) {
  @Volatile
  var cache: T? = null

  /** The access the holder works through; [Bound.reuseCache] tells whether the cached value may be reused. */
  @Suppress("PropertyName")
  val _bound = Bound(this)

  class Bound<T>(val parent: ConditionalCache<T>) {
    @Volatile
    var reuseCache = true
  }

  /** Releases and forgets the cached value. */
  @Synchronized
  fun release() {
    val value = cache ?: return
    cache = null
    finalize(value)
  }
}
