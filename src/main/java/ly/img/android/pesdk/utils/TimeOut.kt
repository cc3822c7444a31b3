package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

/** Calls its callbacks with [key] on the main thread once the time set last has passed. */
class TimeOut<K>(private val key: K) {
  fun interface Callback<K> {
    fun onTimeOut(key: K)
  }

  private val handler = Handler(Looper.getMainLooper())
  private val callbacks = ArrayList<Callback<K>>()
  private val fire = Runnable { callbacks.forEach { it.onTimeOut(key) } }

  fun addCallback(callback: Callback<K>): TimeOut<K> {
    callbacks.add(callback)
    return this
  }

  /** (Re)starts the countdown: a time set earlier and not yet passed is dropped. */
  fun setTimeOut(delayInMilliseconds: Long) {
    handler.removeCallbacks(fire)
    handler.postDelayed(fire, delayInMilliseconds)
  }
}
