/*
 * Two-argument forms of the infix butMin and butMax, each delegating to the infix extension of the
 * same type. For example, butMax(7, 5) gives 5.
 */
package ly.img.android.pesdk.kotlin_extension

/** [value], but at least [min]. */
fun butMin(value: Int, min: Int): Int = value butMin min

fun butMin(value: Long, min: Long): Long = value butMin min

fun butMin(value: Float, min: Float): Float = value butMin min

fun butMin(value: Double, min: Double): Double = value butMin min

/** [value], but at most [max]. */
fun butMax(value: Int, max: Int): Int = value butMax max

/**
 * butMin(-2.5, 0.0) gives 0.0 the same way.
 */
fun butMax(value: Long, max: Long): Long = value butMax max

fun butMax(value: Float, max: Float): Float = value butMax max

fun butMax(value: Double, max: Double): Double = value butMax max
