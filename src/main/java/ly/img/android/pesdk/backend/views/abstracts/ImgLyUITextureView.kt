package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * A texture view of the editor: bound to the [StateHandler] of its context and registered for the
 * editor events while attached. When the editor shuts down it stops for good ([onShutdown]).
 */
abstract class ImgLyUITextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), StateHandlerBindable {

    protected val uiDensity: Float = resources.displayMetrics.density

    private var boundStateHandler: StateHandler? = null

    override var stateHandler: StateHandler
        get() = boundStateHandler ?: StateHandler.findInViewContext(context).also { boundStateHandler = it }
        set(value) {
            boundStateHandler = value
        }

    @Volatile
    var isShutdown: Boolean = false
        private set

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val handler = stateHandler
        handler.registerSettingsEventListener(this)
        onAttachedToUI(handler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val handler = stateHandler
        handler.unregisterSettingsEventListener(this)
        onDetachedFromUI(handler)
    }

    open fun onAttachedToUI(stateHandler: StateHandler) {}

    open fun onDetachedFromUI(stateHandler: StateHandler) {}

    /** The editor shuts down: nothing is drawn any more. */
    open fun onShutdown() {
        isShutdown = true
    }
}
