/*
 * Turns each ValueAnimator update into an onChange call carrying the animated Double unchanged.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator

class NumberAnimatorOfInlinedOfClosure6<T : Number>(private val onChange: (T) -> Unit) :
    (ValueAnimator) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(it: ValueAnimator) {
        val result = it.animatedValue as Double
        // T is erased at runtime, so this cast does not check the type of the value.
        onChange(result as T)
    }
}
