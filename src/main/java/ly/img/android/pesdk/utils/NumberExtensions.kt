package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/** This value limited to [min]..[max]; if min is above max, min wins. */
fun Int.clamp(min: Int, max: Int): Int = if (this < min) min else if (this > max) max else this

fun Long.clamp(min: Long, max: Long): Long = if (this < min) min else if (this > max) max else this

fun Float.clamp(min: Float, max: Float): Float = if (this < min) min else if (this > max) max else this

fun Double.clamp(min: Double, max: Double): Double = if (this < min) min else if (this > max) max else this

/** This value given in [from] units, converted to [to] units (truncated). */
fun Long.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this, from)
