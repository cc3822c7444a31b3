package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {


    /**
     * Evaluated once, on first access; a preview display attached later does not change it.
     */
    protected val isHeadlessRenderer: Boolean by lazy { showState.currentPreviewDisplay == null }

    @Volatile
    private var hasBusyRedrawRequest: Boolean = false

    @Volatile
    private var renderIdle: Boolean = true

    protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

    val resources: Resources
        get() = PESDK.getAppResource()

    open fun render() {
        // Coalesces requests: while a render is pending, further calls only set a flag, and
        // postIdle issues a single follow-up render once the main thread has run.
        if (renderIdle) {
            renderIdle = false
            if (willDrawUi) {
                postInvalidateUi()
            }

            showState.callPreviewDirty()
            // renderIdle becomes true again only when postIdle runs on the main thread.
            ThreadUtils.postToMainThread(postIdle)
        } else {
            hasBusyRedrawRequest = true
        }
    }

    /**
     * Marker for a SetupInit whose init has not run yet, so a legitimately null initializer result
     * can be told apart.
     */
    object UNINITIALIZED_VALUE

    /**
     * This is a simple delegated property to initialise and handel values on the [.glSetup] runnable.
     */
    inner class SetupInit<T>(internal var initializer: () -> T) {

        private var _value: Any? = UNINITIALIZED_VALUE

        init {
            setupBlocks.add(this)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return getValue()
        }

        fun getValue(): T {
            return _value as T
        }

        override fun toString(): String {
            return getValue().toString()
        }

        fun init() {
            _value = initializer.invoke()
        }
    }

    /**
     * Declared after SetupInit but must already be assigned when any SetupInit is created;
     * property initialisers run in declaration order.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected val setupBlocks: MutableList<SetupInit<*>> = ArrayList()

    override fun isSelectable(): Boolean {
        return true
    }


    override fun onMotionEvent(event: TransformedMotionEvent) {

    }

    open fun onWorldTransformationChanged(showState: EditorShowState) {
        val transformation = showState.obtainWorldTransformation()
        imageToScreenUITransformation.set(transformation)
        transformation.recycle()
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    /**
     * This method is called to doSetup the OpenGL part.
     * The given methode will be called every time a new OpenGL Context is established. Therfor a GlObejct must be called to
     * get the loss of te context.
     * Result of GlContent
     *
     *
     * WARUNING: Said dummy GlObject may be loss the context in a GlThread. There you will check for *needSetup* before call.
     *
     * @return true if everything is setup for drawing
     * @see GlLayer.glDrawLayer
     */
    abstract fun glSetup(): Boolean


    /**
     * Runs on the main thread after a render request; replays at most one redraw that arrived
     * while busy.
     */
    private val postIdle = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            renderIdle = true
            if (hasBusyRedrawRequest) {
                hasBusyRedrawRequest = false
                render()
            }
        }
    }
}
