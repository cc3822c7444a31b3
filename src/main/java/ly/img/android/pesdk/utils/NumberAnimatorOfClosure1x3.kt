/*
 * Feeds each ValueAnimator update to onChange as the animated Double rounded to the nearest Long.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import kotlin.math.roundToLong

class NumberAnimatorOfClosure1x3<T : Number>(private val onChange: (value: T) -> Unit) :
    (ValueAnimator) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(it: ValueAnimator) {
        val result = it.animatedValue as Double
        // A Long holds results beyond the Int range, where roundToInt would clamp to
        // Int.MAX_VALUE.
        onChange(result.roundToLong() as T)
    }
}
