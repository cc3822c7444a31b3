/*
 * Feeds each ValueAnimator update to onChange as the animated Double rounded to an Int, then
 * narrowed to a Byte.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import kotlin.math.roundToInt

class NumberAnimatorOfClosure1x2<T : Number>(private val onChange: (value: T) -> Unit) :
    (ValueAnimator) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(it: ValueAnimator) {
        val result = it.animatedValue as Double
        // toByte keeps only the low 8 bits: 300.4 rounds to 300, which becomes 44.
        onChange(result.roundToInt().toByte() as T)
    }
}
