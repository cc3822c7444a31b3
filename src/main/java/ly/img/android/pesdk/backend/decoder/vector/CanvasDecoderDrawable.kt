package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * Base for drawables that paint themselves onto a [Canvas].
 * If a [context] is given, the [StateHandler] is looked up from it.
 */
abstract class CanvasDecoderDrawable(val context: Context? = null) : StateHandlerBindable {

    // Declared before the init block that assigns it, as Kotlin requires.
    override lateinit var stateHandler: StateHandler

    /**
     * Runs before the property declarations below, so stateHandler is set during construction; a
     * lookup failure is only logged and stateHandler stays uninitialized until bound.
     */
    init {
        if (context != null) try {
            @Suppress("LeakingThis")
            stateHandler = StateHandler.findInViewContext(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resolved through stateHandler, so reading assets before a handler is set fails.
     */
    protected val assets: AssetConfig by stateHandlerResolve<AssetConfig>()

    abstract fun draw(canvas: Canvas)

    abstract fun calculateSize(): ImageSize

    /**
     * Computed once on first access; later changes that would affect calculateSize are not
     * reflected.
     */
    val size by lazy { calculateSize() }

}
