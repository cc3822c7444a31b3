package ly.img.android.pesdk.utils

import android.util.Log

/** Verbose trace lines, with the thread they come from. */
object Trace {
  @JvmStatic
  fun out(tag: String, message: String) {
    Log.v(tag, "[${Thread.currentThread().name}] $message")
  }
}
