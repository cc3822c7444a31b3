package ly.img.android.pesdk.utils

import android.animation.Animator
import android.view.View

/**
 * Puts the given views on a hardware layer while the animation runs and restores their previous
 * layer type when it ends or is cancelled.
 */
class SetHardwareAnimatedViews(vararg views: View?) : Animator.AnimatorListener {
    private val views = views.filterNotNull()
    private val previousLayerTypes = IntArray(this.views.size) { View.LAYER_TYPE_NONE }

    override fun onAnimationStart(animation: Animator) {
        views.forEachIndexed { i, view ->
            previousLayerTypes[i] = view.layerType
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    override fun onAnimationEnd(animation: Animator) = restore()

    override fun onAnimationCancel(animation: Animator) = restore()

    override fun onAnimationRepeat(animation: Animator) {}

    private fun restore() {
        views.forEachIndexed { i, view -> view.setLayerType(previousLayerTypes[i], null) }
    }
}
