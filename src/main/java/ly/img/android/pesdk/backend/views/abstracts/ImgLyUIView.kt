package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * A view of the editor UI: it finds the [StateHandler] of its context and is registered for the
 * editor events while it is attached to a window.
 */
abstract class ImgLyUIView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes), StateHandlerBindable {

    /** Screen pixels per density independent pixel. */
    protected val uiDensity: Float = resources.displayMetrics.density

    private var boundStateHandler: StateHandler? = null

    /** True while the view is attached to the editor's UI. */
    var isAttached = false
        protected set

    override var stateHandler: StateHandler
        get() = boundStateHandler ?: StateHandler.findInViewContext(context).also { boundStateHandler = it }
        set(value) {
            boundStateHandler = value
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val handler = stateHandler
        handler.registerSettingsEventListener(this)
        isAttached = true
        onAttachedToUI(handler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val handler = stateHandler
        handler.unregisterSettingsEventListener(this)
        isAttached = false
        onDetachedFromUI(handler)
    }

    /** The view is shown and gets events from [stateHandler] now. */
    open fun onAttachedToUI(stateHandler: StateHandler) {}

    /** The view left the window; it gets no more events. */
    open fun onDetachedFromUI(stateHandler: StateHandler) {}
}
