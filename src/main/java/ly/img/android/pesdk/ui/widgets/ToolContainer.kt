package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiStateMenu

/**
 * Holds the tool panels of the menu's tool stack, each along its bottom edge, the top one last.
 * Panels that leave the stack detach themselves.
 */
open class ToolContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        StateHandler.findInViewContext(context).registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        StateHandler.findInViewContext(context).unregisterSettingsEventListener(this)
    }

    /** Attaches every panel of the stack that isn't shown yet, from the ground tool up. */
    open fun onToolStackChanged(menuState: UiStateMenu) {
        for (stackData in ArrayList(menuState.toolStack)) {
            if (!stackData.toolPanel.isAttached) {
                stackData.toolPanel.attach(this)
            }
        }
    }
}
