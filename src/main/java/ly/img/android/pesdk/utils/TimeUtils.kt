package ly.img.android.pesdk.utils

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {
  /** Writes a duration as "m:ss", or "h:mm:ss" from one hour on, with tenths where it has any: 2.5 s gives "0:02.5". */
  @JvmStatic
  @JvmOverloads
  fun convertDurationInText(duration: Long, unit: TimeUnit = TimeUnit.NANOSECONDS): String {
    val tenths = unit.toMillis(duration) / 100
    val seconds = tenths / 10
    val hours = seconds / 3600
    val minutes = seconds / 60 % 60
    val text = if (hours > 0) {
      String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
    } else {
      String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60)
    }
    return if (tenths % 10 != 0L) "$text.${tenths % 10}" else text
  }
}
