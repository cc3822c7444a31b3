package ly.img.android.pesdk.utils

import android.animation.TypeEvaluator

/** Interpolates any two numbers as doubles, so long values animate without losing range. */
class DoubleEvaluator : TypeEvaluator<Number> {
  override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Double {
    val start = startValue.toDouble()
    return start + fraction * (endValue.toDouble() - start)
  }
}
