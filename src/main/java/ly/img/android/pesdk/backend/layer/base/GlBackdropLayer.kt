package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A GL layer that draws with what lies below it: the renderer hands it the layers drawn so far as
 * a backdrop texture, when [needBackdrop] asks for one.
 */
abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    private var needBlocksInit = true
    protected var needSetup = true
    private var glContextDestroyDetectionDummy: GlObject? = null

    var isIncomplete: Boolean = false
        private set

    /** False if the layer can draw without a backdrop right now. */
    open fun needBackdrop(): Boolean = true

    /** Draws the layer in the GL context; false while setup is pending or the draw was incomplete. */
    fun glDrawLayer(requested: Requested, backdrop: GlFrameBufferTexture?): Boolean {
        isIncomplete = false
        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    this@GlBackdropLayer.needBlocksInit = true
                    this@GlBackdropLayer.needSetup = true
                }

                override fun onRebound() {
                    this@GlBackdropLayer.needBlocksInit = true
                    this@GlBackdropLayer.needSetup = true
                }
            }
            for (init in setupBlocks) init.init()
        }
        if (needSetup) needSetup = !glSetup()
        if (needSetup) return false
        onDrawLayer(requested, backdrop)
        return !isIncomplete
    }

    protected abstract fun onDrawLayer(requested: Requested, backdrop: GlFrameBufferTexture?)

    fun isSetupDone(): Boolean = !needSetup

    fun flagAsIncomplete() {
        isIncomplete = true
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
