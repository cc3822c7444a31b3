/*
 * Checks that each numeric animator closure turns the animator's Double value into its own number
 * type: the integral types give 42 for 41.6, which rounds rather than truncates, while Float and
 * Double keep 41.6.
 */
package ly.img.android.pesdk.utils

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumberAnimatorTest {

  /**
   * Start and end are equal, so the evaluator gives the same value at any fraction; the fraction
   * of 0.5 only puts the animator mid-run.
   */
  private fun animatorAt(value: Double): ValueAnimator =
    ValueAnimator.ofObject(TypeEvaluator<Double> { f, a, b -> a + (b - a) * f }, value, value).apply {
      duration = 10
      setCurrentFraction(0.5f)
    }

  @Test
  fun eachClosureDeliversItsNumberType() {
    val seen = ArrayList<Number>()
    val animator = animatorAt(41.6)
    NumberAnimatorOfClosure1x1<Int> { seen += it }(animator)
    NumberAnimatorOfClosure1x2<Byte> { seen += it }(animator)
    NumberAnimatorOfClosure1x3<Long> { seen += it }(animator)
    NumberAnimatorOfClosure1x4<Short> { seen += it }(animator)
    NumberAnimatorOfClosure1x5<Float> { seen += it }(animator)
    NumberAnimatorOfClosure1x6<Double> { seen += it }(animator)
    NumberAnimatorOfInlinedOfClosure2<Byte> { seen += it }(animator)
    assertEquals(listOf<Number>(42, 42.toByte(), 42L, 42.toShort(), 41.6f, 41.6, 42.toByte()), seen)
  }
}
