/*
 * Draws the chosen overlay over the requested region, with the settings' intensity scaling its
 * alpha. A worker task decodes the overlay bitmap at a size from the image rect and puts it into
 * the texture. It records the loaded asset and then asks for a render. Drawing happens only once
 * the loaded asset equals the current one; until then the layer flags itself incomplete. GL setup,
 * cache invalid events and new image rects start a load.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.ColorMatrix
import android.graphics.Rect
import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Lays the overlay image of the [OverlaySettings] over the whole image with the chosen intensity.
 * The overlay bitmap is decoded on a worker and kept until the overlay changes.
 */
class OverlayGlLayer(stateHandler: StateHandler, private val settings: OverlaySettings) : GlBackdropLayer(stateHandler) {

    /**
     * A copy of the image rect, read by the worker to pick the decode size.
     */
    private val imageRect = Rect()
    private val overlayShape by SetupInit { GlRect() }
    private val overlayTexture by SetupInit { GlImageTexture.LINEAR() }
    private val overlayProgram by SetupInit { GlProgramFrameOpacity() }
    private val opacityMatrix = ColorMatrix()

    @Volatile
    private var loadedOverlay: OverlayAsset? = null

    private val loadOverlayTask = object : ThreadUtils.ReplaceThreadRunnable("OverlayLoad${System.identityHashCode(this)}") {
        override fun run() {
            val overlay = settings.overlayAsset
            // The decode size is the image's longer side clamped to 1..2048, e.g. 4000x3000 gives
            // 2048.
            val longSide = maxOf(imageRect.width(), imageRect.height()).coerceIn(1, 2048)
            val bitmap = overlay.overlaySource.getBitmap(longSide, longSide, false)
            // When decoding gives no bitmap, the loaded asset is not updated, so drawing keeps
            // flagging the layer as incomplete.
            if (bitmap != null) {
                overlayTexture.setBitmapFromWorker(bitmap)
                loadedOverlay = overlay
            }
            render()
        }
    }

    /** Normal blending needs nothing from below: the overlay is alpha blended by the renderer. */
    override fun needBackdrop(): Boolean = false

    override fun glSetup(): Boolean {
        // Cleared first so that nothing is drawn until the texture is loaded again for this setup.
        loadedOverlay = null
        loadOverlayTask.invoke()
        return true
    }

    override fun onDrawLayer(requested: Requested, backdrop: GlFrameBufferTexture?) {
        val overlay = settings.overlayAsset
        // The no-overlay asset draws nothing.
        if (overlay.id == OverlayAsset.NONE_BACKDROP_ID) return
        // The texture still holds another overlay or none: the frame is marked incomplete instead
        // of drawing a wrong one.
        if (loadedOverlay != overlay) {
            flagAsIncomplete()
            return
        }
        val region = requested.region
        overlayShape.setShape(region, null, region)
        // Only alpha is scaled, e.g. intensity 0.5 halves it and leaves the colors.
        opacityMatrix.setScale(1f, 1f, 1f, settings.intensity)
        overlayProgram.setProgramConfig(overlayTexture.isExternalTexture())
        overlayShape.enable(overlayProgram)
        overlayProgram.setUniformImage(overlayTexture)
        overlayProgram.setAndroidColorMatrix(opacityMatrix)
        GLES20.glEnable(GLES20.GL_BLEND)
        // The source color is added as it is and the destination is weighted by one minus the
        // source alpha, which is "over" blending for premultiplied colors.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        overlayShape.draw()
        overlayShape.disable()
    }

    /** The overlay, or what it is drawn from, changed: decode it again. */
    fun onCacheInvalidEvent() {
        // Before setup only a render is asked for; glSetup starts the load itself.
        if (isSetupDone()) loadOverlayTask.invoke()
        render()
    }

    fun onRenderNeededEvent() {
        render()
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        // A new image rect can change the decode size, so the overlay is loaded again.
        onCacheInvalidEvent()
    }

    override fun isRelativeToCrop(): Boolean = false

    override fun isSelectable(): Boolean = false
}
