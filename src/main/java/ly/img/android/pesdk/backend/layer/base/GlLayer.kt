/*
 * Draws a layer in OpenGL only after its setup has run in the current GL context, and redoes that
 * setup whenever the context is lost. On the first glDrawLayer call it registers a dummy GlObject
 * whose release and rebound callbacks re-arm the setup flags. It then runs every registered
 * SetupInit block and calls glSetup until glSetup reports success. Only then does onDrawLayer run.
 * The Boolean result reports whether the frame was drawn completely.
 */
package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

@Suppress("MemberVisibilityCanBePrivate")
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {
    /**
     * True until the SetupInit blocks have run in the current context; the dummy object's
     * callbacks set it again when the context goes away.
     */
    private var needBlocksInit = true
    /**
     * Layer needs a setup, which may needs to be done every time teh GL context changes
     *
     * @see .glSetup
     */
    protected var needSetup: Boolean = true

    var isIncomplete: Boolean = false
        private set
    private var glContextDestroyDetectionDummy: GlObject? = null

    /**
     * Layer will draw this Object in a valid GlContext
     *
     */
    @Suppress("UNUSED")
    fun glDrawLayer(requested: Requested): Boolean {
        // Reset on each call, so flagAsIncomplete marks only the frame now being drawn.
        isIncomplete = false

        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            // The dummy's callbacks fire when the GL context is released or rebound. They force
            // the blocks and glSetup to run again on the next draw.
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    this@GlLayer.needBlocksInit = true
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    this@GlLayer.needBlocksInit = true
                    this@GlLayer.needSetup = true
                    this@GlLayer.onRebound()
                }
            }

            // Blocks run in the order their SetupInit delegates were created. Each stores its
            // initializer's result for later reads.
            for (init in setupBlocks) init!!.init()
        }

        if (needSetup) {
            // A false from glSetup keeps needSetup set. The method then returns false, and the
            // next draw retries the setup.
            needSetup = !glSetup()
            if (!needSetup) afterGlSetupDone();
        }


        if (!needSetup) {
            if (shouldDrawLayer()) onDrawLayer(requested)
            // Returns true when shouldDrawLayer skips drawing, and false if flagAsIncomplete was
            // called during onDrawLayer.
            return !isIncomplete
        }
        return false
    }

    protected open fun afterGlSetupDone() {}

    /**
     * @see GlLayer.afterGlSetupDone
     */
    protected abstract fun onDrawLayer(requested: Requested)
    open fun onRebound() {

    }

    protected open fun shouldDrawLayer(): Boolean {
        return true
    }

    fun isSetupDone(): Boolean {
        return !needSetup
    }

    /**
     * Flag this layer to be incomplete since you got the request!
     *
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        glContextDestroyDetectionDummy = null
    }

    override fun onActivated() {
        super.onActivated()
        render()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }
}
