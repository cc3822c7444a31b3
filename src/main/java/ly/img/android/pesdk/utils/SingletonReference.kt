package ly.img.android.pesdk.utils

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.reflect.KProperty

/**
 * Holds one lazily created instance. It is made again when [reCreateIf] answers true for it, and
 * released through the finalizer on destroy. Callers name the finalizer `finalize` or `destroyer`
 * and the factory `factory` or `constructor`.
 */
class SingletonReference<T>(
  private val reCreateIf: ((T) -> Boolean)? = null,
  finalize: ((T) -> Unit)? = null,
  factory: (() -> T)? = null,
  destroyer: ((T) -> Unit)? = finalize,
  constructor: () -> T = requireNotNull(factory) { "SingletonReference needs a factory" },
) {
  private val finalizer = destroyer
  private val make = constructor
  private val lock = ReentrantReadWriteLock()
  private var instance: Any? = UNSET
  private var users = 0

  /** Held while using the instance from [getIfExists], so it is not destroyed meanwhile. */
  val readLock: Lock get() = lock.readLock()

  /** The instance, created first if there is none or [reCreateIf] rejects the current one. */
  val value: T
    get() = lock.write {
      val current = instance
      if (current !== UNSET) {
        @Suppress("UNCHECKED_CAST")
        current as T
        if (reCreateIf?.invoke(current) != true) return current
        finalizer?.invoke(current)
      }
      make().also { instance = it }
    }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

  fun create() {
    value
  }

  @Suppress("UNCHECKED_CAST")
  fun getIfExists(): T? = lock.read { instance.takeIf { it !== UNSET } as T? }

  /** Counts one more user; each user ends its use with [destroy]. */
  fun acquire() {
    lock.write { users++ }
  }

  /** Ends one use; when no user is left, the instance is released through [block] and the finalizer. */
  fun destroy(block: ((T) -> Unit)? = null) {
    lock.write {
      if (users > 0) users--
      if (users == 0) release(block)
    }
  }

  /** Releases the instance whatever the number of users. */
  fun forceDestroy() {
    lock.write {
      users = 0
      release(null)
    }
  }

  private fun release(block: ((T) -> Unit)?) {
    if (instance === UNSET) return
    @Suppress("UNCHECKED_CAST")
    val current = instance as T
    instance = UNSET
    finalizer?.invoke(current)
    block?.invoke(current)
  }

  private object UNSET
}
