package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

object MathUtils {
  fun clamp(value: Double, min: Double, max: Double): Double = value.clamp(min, max)

  fun clamp(value: Float, min: Float, max: Float): Float = value.clamp(min, max)

  fun clamp(value: Long, min: Long, max: Long): Long = value.clamp(min, max)
}

/** [value] limited to [min]..[max]; if min is above max, min wins. */
fun clamp(value: Int, min: Int, max: Int): Int = value.clamp(min, max)

fun clamp(value: Long, min: Long, max: Long): Long = value.clamp(min, max)

fun clamp(value: Double, min: Double, max: Double): Double = value.clamp(min, max)

/** The modulus with the sign of [divisor], so floorMod(-1, 3) is 2. */
fun floorMod(value: Int, divisor: Int): Int = Math.floorMod(value, divisor)

/** Rounds to the nearest multiple of [step]; halves round up. */
fun Long.roundToNextStep(step: Long): Long = Math.floorDiv(this + step / 2, step) * step

/** [value] given in [from] units, converted to [to] units (truncated). */
fun convert(value: Long, from: TimeUnit, to: TimeUnit): Long = value.convert(from, to)
