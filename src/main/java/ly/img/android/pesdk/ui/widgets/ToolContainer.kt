package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/**
 * Holds the tool panels of the menu's tool stack, each along its bottom edge, the top one last.
 * Panels that leave the stack detach themselves. Only the top panel shows: those under it are hidden
 * until it leaves.
 */
open class ToolContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var menuState: UiStateMenu? = null
    private val hiddenViews = HashSet<View>()

    /** Checked before each frame, as a panel shows itself once its layout is inflated. */
    private val hideCoveredPanels = ViewTreeObserver.OnPreDrawListener {
        val stack = menuState?.toolStack?.map { it.toolPanel } ?: return@OnPreDrawListener true
        var changed = false
        for (i in 0 until childCount) {
            val view = getChildAt(i) as? AbstractToolPanel.ToolView ?: continue
            val isTop = view.panel === stack.lastOrNull()
            if (!isTop && view.panel in stack && view.visibility == View.VISIBLE) {
                view.visibility = View.INVISIBLE
                hiddenViews.add(view)
                changed = true
            } else if (isTop && hiddenViews.remove(view)) {
                view.visibility = View.VISIBLE
                changed = true
            }
        }
        !changed
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        StateHandler.findInViewContext(context).registerSettingsEventListener(this)
        viewTreeObserver.addOnPreDrawListener(hideCoveredPanels)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        StateHandler.findInViewContext(context).unregisterSettingsEventListener(this)
        viewTreeObserver.removeOnPreDrawListener(hideCoveredPanels)
    }

    /** Attaches every panel of the stack that isn't shown yet, from the ground tool up. */
    open fun onToolStackChanged(menuState: UiStateMenu) {
        this.menuState = menuState
        for (stackData in ArrayList(menuState.toolStack)) {
            if (!stackData.toolPanel.isAttached) {
                stackData.toolPanel.attach(this)
            }
        }
        invalidate()
    }
}
