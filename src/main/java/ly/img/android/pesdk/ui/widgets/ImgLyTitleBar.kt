package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.model.state.UiStateMenu

/**
 * The title in the editor's action bar: the title registered for the tool on top of the menu's
 * tool stack.
 */
open class ImgLyTitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var menuState: UiStateMenu? = null

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 18f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val stateHandler = StateHandler.findInViewContext(context)
        menuState = stateHandler[UiStateMenu::class.java]
        stateHandler.registerSettingsEventListener(this)
        updateTitle()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        StateHandler.findInViewContext(context).unregisterSettingsEventListener(this)
        menuState = null
    }

    open fun onMenuStateEnter() = updateTitle()

    open fun onMenuStateLeave() = updateTitle()

    /** Shows the current tool's title, or nothing if its module registered none. */
    protected fun updateTitle() {
        val toolId = menuState?.currentPanelData?.id ?: return
        val title = UiState.getTitle(toolId)
        text = if (title != null) context.getString(title.titleRes) else ""
    }
}
