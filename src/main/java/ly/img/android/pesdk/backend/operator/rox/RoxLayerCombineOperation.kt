/*
 * Renders one output frame by requesting the source image for the visible region and drawing it
 * into one of two frame buffer textures. The image may be drawn over a transparency shape and
 * clipped to the crop. Every layer, then an optional watermark, is blended on top while the layer
 * list's read lock is held. Backdrop layers swap between the two buffers, so such a layer gets
 * what was drawn so far while later drawing continues in the other buffer. The returned texture is
 * whichever buffer is current once all layers are drawn.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws the source image and all layers (and an optional watermark) into a combined frame buffer texture.
 */
class RoxLayerCombineOperation : RoxGlOperation() {

    private val showState: EditorShowState by stateHandlerResolve()
    private val listSettings: LayerListSettings by stateHandlerResolve()
    private val transformSettings: TransformSettings by stateHandlerResolve()

    override val estimatedMemoryConsumptionFactor: Float
        get() = 1f

    init {
        canCache = false
    }

    private val hasWatermark by SetupInit {
        listSettings.product.hasWatermark()
    }
    private val watermarkLayer by SetupInit {
        WatermarkGlLayer(stateHandler)
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Index of the buffer being recorded into, always 0 or 1. It keeps its value between calls and
     * only getAndSwapBackdrop changes it.
     */
    private var currentBufferIndex = 0
    private val bufferTexture by SetupInit {
        listOf(GlFrameBufferTexture(), GlFrameBufferTexture())
    }

    private val shapeDrawProgram by SetupInit {
        GlProgramShapeDraw()
    }

    private val glScissor by SetupInit {
        GlClearScissor()
    }

    private val imageShape by SetupInit {
        GlRect()
    }

    private val stageShape by SetupInit {
        GlRect()
    }

    private val transparentIdentityTexture by SetupInit {
        GlImageTexture()
    }

    /**
     * Returns null without swapping buffers when the layer needs no backdrop.
     */
    private fun getBackdrop(layer: GlBackdropLayer): GlFrameBufferTexture? {
        if (layer.needBackdrop()) {
            return getAndSwapBackdrop()
        }
        return null
    }

    /**
     * Ends recording in the current buffer and advances the index modulo the list size (0 becomes
     * 1, 1 becomes 0). It resizes the other buffer to match and starts recording there, then hands
     * back the finished buffer as the backdrop.
     */
    private fun getAndSwapBackdrop(): GlFrameBufferTexture {
        val src = bufferTexture[currentBufferIndex]
        currentBufferIndex = (currentBufferIndex + 1) % bufferTexture.size
        val bdState = bufferTexture[currentBufferIndex]

        src.stopRecord()
        bdState.changeSize(src)
        bdState.startRecord()
        return src
    }

    override fun doOperation(requested: Requested): GlTexture {
        val isPreviewMode = requested.isPreviewMode
        // Crop / Transformation
        val needCrop = isPreviewMode && !showState.hasCanvasMode(16)
        val transformation = transformSettings.obtainImageTransformation()
        val isStaticLayerDisable = isPreviewMode && showState.hasCanvasMode(32)

        val isShowTransparency = isPreviewMode && showState.outputWithTransparency()
        // Collects the rects and the inverted matrix obtained below. It is recycled after the
        // image draw, so none of them may be used past that point.
        val recycleMarker = RecyclerMark.obtain()

        val invertedMatrix = transformation.obtainInvertedIn(recycleMarker)
        val cropRect: MultiRect
        val mappedStageRect: MultiRect
        if (needCrop) {
            cropRect = transformSettings.getCropRect(MultiRect.obtainIn(recycleMarker))
            // A copy of the crop rect, mapped by the inverse transformation into source image
            // coordinates.
            mappedStageRect = MultiRect.obtainIn(recycleMarker, cropRect).mapRectWith(invertedMatrix)
        } else {
            cropRect = showState.imageRectF
            mappedStageRect = showState.imageRectF
        }

        // The requested region is mapped back into source image coordinates, then clipped to the
        // stage rect. It is rounded outward so the source request covers every partly visible
        // pixel; for example, 10.3 to 20.6 becomes 10 to 21.
        val dstTextureRect = MultiRect
                .obtainIn(recycleMarker, requested.region)
                .mapRectWith(invertedMatrix)

        dstTextureRect.intersect(mappedStageRect)
        dstTextureRect.roundOut()


        val sourceRequest = Request.generateSourceRequest(requested).apply {
            setRegion(dstTextureRect)
        }

        val destinationTexture = requestSourceAsTexture(sourceRequest)
        // The request is only needed to obtain the texture, so it is recycled right away.
        sourceRequest.recycle()

        if (needCrop) {
            // The scissor is built from the crop rect relative to the requested region, so drawing
            // outside the crop is clipped.
            glScissor.set(cropRect, requested.region)
        }

        val frameBufferTexture = bufferTexture[currentBufferIndex]
        // The buffer is sized to the requested output before recording, so it matches the region
        // the shapes are mapped into.
        frameBufferTexture.changeSize(requested.width, requested.height)
        frameBufferTexture.startRecord(true)

        // The checkerboard-style transparency shape is drawn into the frame buffer, under the
        // image.
        if (isShowTransparency) {
            if (needCrop) {
                glScissor.enable()
            }
            stageShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(transparentIdentityTexture)
            stageShape.draw()
            stageShape.disable()
            if (needCrop) {
                glScissor.disable()
            }
        }

        if (needCrop) {
            glScissor.enable()
        }
        // Places the fetched source texture, which covers dstTextureRect, through the
        // transformation into the requested region.
        imageShape.setShape(dstTextureRect, transformation, requested.region)
        imageShape.enable(shapeDrawProgram)
        shapeDrawProgram.setUniformImage(destinationTexture)
        imageShape.draw()
        imageShape.disable()

        if (needCrop) {
            glScissor.disable()
        }

        recycleMarker.recycle()


        // Reset
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blends with ONE and ONE_MINUS_SRC_ALPHA, the usual "over" rule for premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)


        // Layers
        var needFlagAsIncomplete = true

        val listSettings = listSettings
        // The lock is held while the list is read and drawn, and the finally block releases it
        // even when drawing throws.
        listSettings.acquireLayerReadLock()
        try {
            val layerSettingsList = listSettings.layerSettingsList
            try {
                val layerRequest = Request.generateSourceRequest(requested)
                layerRequest.setTransformation(transformation)

                // Once a layer is not complete, the following layers are skipped
                var layersComplete = true
                for (i in 0 until layerSettingsList.size) {
                    if (layersComplete) {
                        val layer = layerSettingsList[i].layer
                        layersComplete = renderLayer(layer, layerRequest, isStaticLayerDisable)
                    }
                    // The blend function is restored after every iteration, so each layer starts
                    // with the same blending.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                }
                if (hasWatermark) {
                    renderLayer(watermarkLayer, layerRequest, isStaticLayerDisable)
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                }
                layerRequest.recycle()
                // If an exception skips this line, needFlagAsIncomplete stays true and the
                // operation is flagged incomplete.
                needFlagAsIncomplete = !layersComplete
            } catch (e: Exception) {
            }

        } finally {
            listSettings.releaseLayerReadLock()
        }

        // The transformation is recycled only here, because layerRequest used it while the layers
        // were drawn.
        transformation.recycle()
        if (needFlagAsIncomplete) {
            flagAsIncomplete()
        }

        // After backdrop swaps this can be a different buffer from the one chosen before the image
        // draw. The final picture is in the buffer at the current index.
        val buffer = bufferTexture[currentBufferIndex]
        buffer.stopRecord()
        return buffer
    }

    private fun renderLayer(layer: LayerI, layerRequest: (Request), isStaticLayerDisable: Boolean): Boolean {
        // A layer relative to the crop is skipped only when static layers are disabled. A layer
        // that is neither a GlLayer nor a GlBackdropLayer is not drawn.
        if (!layer.isRelativeToCrop || !isStaticLayerDisable) {

            if (layer is GlLayer) {
                layer.glDrawLayer(layerRequest)
            } else if (layer is GlBackdropLayer) {
                layer.glDrawLayer(layerRequest, getBackdrop(layer))
            }
        }
        return true
    }
}
