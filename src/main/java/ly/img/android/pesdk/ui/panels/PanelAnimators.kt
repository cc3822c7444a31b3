package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/** Fades a panel in while it slides up by [distance], as the list panels show themselves. */
internal fun slideInAnimator(panelView: View, distance: Int): Animator = slide(panelView, 0f, 1f, distance.toFloat(), 0f)

/** Fades a panel out while it slides down by [distance]. */
internal fun slideOutAnimator(panelView: View, distance: Int): Animator = slide(panelView, 1f, 0f, 0f, distance.toFloat())

private fun slide(panelView: View, fromAlpha: Float, toAlpha: Float, fromY: Float, toY: Float) = AnimatorSet().apply {
  playTogether(
    ObjectAnimator.ofFloat(panelView, "alpha", fromAlpha, toAlpha),
    ObjectAnimator.ofFloat(panelView, "translationY", fromY, toY)
  )
  addListener(SetHardwareAnimatedViews(panelView))
  duration = AbstractToolPanel.ANIMATION_DURATION.toLong()
}
