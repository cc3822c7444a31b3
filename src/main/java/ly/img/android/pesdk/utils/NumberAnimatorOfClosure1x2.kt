package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import kotlin.math.roundToInt

class NumberAnimatorOfClosure1x2<T : Number>(private val onChange: (value: T) -> Unit) :
    (ValueAnimator) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(it: ValueAnimator) {
        val result = it.animatedValue as Double
        // Char is not a Number, so this cast fails at runtime.
        onChange(result.roundToInt().toChar() as Any as Number as T)
    }
}
