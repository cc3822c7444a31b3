package ly.img.android.pesdk.utils

/**
 * A play clock in nanoseconds that advances in real time while started. With a range set
 * (end > start) it starts over at the range start whenever it reaches the end, and it never reads
 * less than the start.
 */
class ImpulseNanosecondClock {
  private var rangeStart = 0L
  private var rangeEnd = -1L
  private var isRunning = false
  // The clock time at the moment baseSystemTime was taken.
  private var baseTime = 0L
  private var baseSystemTime = System.nanoTime()

  val timeInNanoseconds: Long
    @Synchronized get() {
      val time = if (isRunning) baseTime + (System.nanoTime() - baseSystemTime) else baseTime
      return when {
        time < rangeStart -> rangeStart
        rangeEnd > rangeStart && time >= rangeEnd -> rangeStart + (time - rangeStart) % (rangeEnd - rangeStart)
        else -> time
      }
    }

  @Synchronized
  fun setRange(start: Long, end: Long) {
    val time = timeInNanoseconds
    rangeStart = start
    rangeEnd = end
    update(time)
  }

  /** Sets the time, running on if it runs. */
  @Synchronized
  fun update(time: Long) {
    baseTime = time
    baseSystemTime = System.nanoTime()
  }

  @Synchronized
  fun start(time: Long = timeInNanoseconds) {
    update(time)
    isRunning = true
  }

  @Synchronized
  fun pause(time: Long = timeInNanoseconds) {
    update(time)
    isRunning = false
  }
}
