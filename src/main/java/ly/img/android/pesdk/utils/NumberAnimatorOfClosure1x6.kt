/*
 * Feeds each ValueAnimator update to onChange with the animated Double passed through as is.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator

class NumberAnimatorOfClosure1x6<T : Number>(private val onChange: (value: T) -> Unit) :
    (ValueAnimator) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(it: ValueAnimator) {
        val result = it.animatedValue as Double
        // Because T is erased, this cast is not checked when it runs.
        onChange(result as T)
    }
}
