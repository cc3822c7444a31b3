package ly.img.android.pesdk.ui.utils

import android.animation.Animator
import android.view.View

/**
 * Shows the view when the animation starts; when it ends, hides the view (keeping its space) if it
 * ended fully transparent. A cancelled animation leaves the visibility to the one that replaced it.
 */
class SetVisibilityAfterAnimation(private val view: View) : Animator.AnimatorListener {
    private var isCanceled = false

    override fun onAnimationStart(animation: Animator) {
        isCanceled = false
        view.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!isCanceled) view.visibility = if (view.alpha == 0f) View.INVISIBLE else View.VISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {
        isCanceled = true
    }

    override fun onAnimationRepeat(animation: Animator) {}
}
