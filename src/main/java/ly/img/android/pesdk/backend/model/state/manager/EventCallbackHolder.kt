/*
 * Maps event names to callback lists and each callback back to its event array, guarding both maps
 * with a read/write lock. Registration and removal take the write lock; dispatch takes only the
 * read lock, so dispatches can run at the same time. A callback registered with an empty array is
 * filed under the null key and receives every event.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class EventCallbackHolder {

  private val lock = ReentrantReadWriteLock()

  private val eventCallbacks = LinkedHashMap<String?, MutableList<StateHandler.EventCallback>>()
  /**
   * This reverse map lets removeCallback find the lists that hold a callback without scanning
   * every list.
   */
  private val callbackEvents = LinkedHashMap<StateHandler.EventCallback, Array<out String>>()

  fun addCallback(callback: StateHandler.EventCallback, events: Array<String>): Any = lock.write {
    callbackEvents[callback] = events
    if (events.isNotEmpty()) {
      events.forEach {
        eventCallbacks.getOrPut(it) { ArrayList() }.add(callback)
      }
    } else {
      // Callbacks without events listen to every event
      eventCallbacks.getOrPut(null) { ArrayList() }.add(callback)
    }
  }

  fun removeCallback(callback: StateHandler.EventCallback): Any? = lock.write {
    val events = callbackEvents.remove(callback)
    // A callback that was never added gives null here and is looked up only under the null key.
    if (events.isNullOrEmpty()) {
      eventCallbacks[null]?.remove(callback)
    } else {
      events.forEach {
        eventCallbacks[it]?.remove(callback)
      }
    }
  }

  fun triggerEventCall(event: String, isRevert: Boolean): Unit? = lock.read {
    // Catch-all callbacks run before the callbacks registered for this event.
    eventCallbacks[null]?.forEach { it.onStateChanged(event, isRevert) }
    eventCallbacks[event]?.forEach { it.onStateChanged(event, isRevert) }
  }
}
