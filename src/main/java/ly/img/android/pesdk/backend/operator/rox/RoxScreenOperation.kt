/*
 * Draws the current preview of the source image onto the screen through OpenGL, optionally
 * followed by a branding logo. doOperation works out which part of the image is visible, requests
 * a preview-mode source texture for it and draws that through one shared shape program. While
 * display updates are blocked, a frozen copy of the previous result is drawn instead and the
 * on-screen placement is left as it was. In color-pipette edit mode it also reads back a small
 * square of pixels for the magnifier preview. renderToBuffer runs the same drawing into a reusable
 * offscreen frame buffer.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.BitmapFactory
import android.util.Base64
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

/**
 * This [RoxOperation] draw the RoxStack to the screen via OpenGl.
 */
class RoxScreenOperation() : RoxGlOperation() {

    /**
     * Supplies the stage size, the canvas transformation, the display-block flag and the product's
     * branding setting.
     */
    private val showState: EditorShowState by stateHandlerResolve()
    /**
     * Supplies the pipette edit mode, its position, the color dirty flag and the sink for the
     * magnifier preview.
     */
    private val colorPipetteState: ColorPipetteState by stateHandlerResolve()

    // A GlRect which is used to paint the image
    private val screenShape: GlRect by SetupInit { GlRect(false) }

    // An offscreen texture which can be used to render the scene into
    private val offscreenTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture() }

    // The shader which paints the image to the screen
    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }
    /**
     * Texture returned by the previous source request; it is the source of the frozen copy when
     * display updates become blocked.
     */
    private var lastResult: GlTexture? = null
    /**
     * Owned here: created on the first blocked frame and released with its GL context once updates
     * are allowed again.
     */
    private var lastUpdateCopy: GlFrameBufferTexture? = null
    // Renamed from estimatedMemoryConsumptionFactor: that name hid the base property, which others override.
    private var memoryConsumptionFactor: Float = 0f

    init {
        // doOperation draws straight to the current render target and returns null, so there is no
        // texture result to cache.
        canCache = false
    }

    /**
     * Decoded and uploaded on first access, which only happens inside doOperation when the product
     * has branding.
     */
    private val brandingTexture by lazy {
        val decoded =
            Base64.decode(BRANDING_LOGO_DATA, Base64.DEFAULT)
        val brandingBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
        val texture = GlImageTexture()
        texture.setBitmap(brandingBitmap)
        texture
    }

    /**
     * Texture coordinates cover the whole logo bitmap, flipped vertically; the temporary rect goes
     * back to its pool afterwards.
     */
    private val brandingShape: GlRect by lazy {
        GlRect().apply {
            val mr = MultiRect.obtain(0f, 0f, brandingTexture.width.toFloat(), brandingTexture.height.toFloat())
            mr.flipVertical()
            setTexture(mr, textureWidth = brandingTexture.width, textureHeight = brandingTexture.height)
            mr.recycle()
        }
    }


    /**
     * Reports the private factor instead of the base value; the shown code leaves it at 0f.
     */
    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return memoryConsumptionFactor
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Draws the source image and, if required, the branding logo to the current render target.
     */
    override fun doOperation(requested: Requested): GlFrameBufferTexture? {
        // Each object obtained below is chained through alsoRecyclable and last, so the single
        // pool.recycle() at the end returns them all.
        val pool = RecyclerMark.obtain()
        val transformationRequest = showState.obtainCanvasTransformation()
        pool.last.alsoRecyclable = transformationRequest
        pool.last = transformationRequest
        // Starts as the stage rectangle in screen pixels; mapping it with the inverted canvas
        // transformation gives the visible image region, e.g. a 1000x800 stage at scale 2 with no
        // offset maps to 500x400.
        val texturePart = MultiRect.obtainIn(pool, 0, 0, showState.stageWidth, showState.stageHeight)
        val canvasReverse = transformationRequest.obtainInvertedIn(pool)
        texturePart.mapRectWith(canvasReverse)
        // Rounding outward keeps partly visible edge pixels inside the requested region.
        texturePart.roundOut()

        // Still holds last frame's texture here, so the frozen copy shows what was on screen
        // before this frame's request.
        var result: GlTexture? = lastResult

        /* Setup the copy of lastResult.
         *
         * While display updates are blocked, the copy of the last result is shown on the ui.
         * So we create the copy only once and release it when updates are allowed again.
         */
        if (showState.displayUpdatesBlocked) {
            // Copied only once per blocked period; with no earlier result nothing is copied and
            // the fresh result is drawn.
            if (result != null && lastUpdateCopy == null) {
                lastUpdateCopy = GlFrameBufferTexture().apply {
                    setBehave(GL10.GL_LINEAR)
                    copyFrom(result)
                }
            }
        } else {
            lastUpdateCopy?.releaseGlContext()
            lastUpdateCopy = null
        }

        // Requesting the preview of the source
        val sourceRequest = Request.generateSourceRequest(requested)
        sourceRequest.setIsPreviewMode(true)
        sourceRequest.setRegion(texturePart)
        // Sampling is 1/scale but never below 1: scale 0.25 gives 4, scale 2 gives 0.5, which is
        // raised to 1.
        sourceRequest.setSourceSampling((1f / transformationRequest.scale).butMin(1f))
        result = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        // Updated even while blocked, so the newest texture is ready when updates resume.
        lastResult = result

        // Prefer the copy while display updates are blocked
        result = lastUpdateCopy ?: result

        // While blocked, screenShape keeps its earlier placement, so the frozen copy stays where
        // the user last saw it.
        if (!showState.displayUpdatesBlocked) {
            // When no updates are blocked we update the magnifier and the new color
            updateMagnifierIfNeeded(result)
            screenShape.setShapeInViewport(texturePart, transformationRequest)
        }

        // Draw the preview to the screen
        screenShape.enable(shapeDrawProgram)
        // The image can be still blocked here so we always paint a copy
        shapeDrawProgram.setUniformImage(lastUpdateCopy ?: result)
        screenShape.draw()
        screenShape.disable()

        // Logo size is a third of the bitmap times uiDensity, offset by 12*uiDensity; a 300 px
        // wide bitmap at density 2 is drawn 200 px wide, 24 px from the stage origin.
        if (showState.product.hasBranding()) {
            MultiRect.obtain(0f, 0f, (brandingTexture.width / 3f) * uiDensity, (brandingTexture.height / 3f) * uiDensity).apply {
                val padding = 12 * uiDensity
                offset(padding, padding)
                // Added to the pool chain so it is recycled together with the other rects.
                pool.last.alsoRecyclable = this
                pool.last = this
                brandingShape.setShape(this, viewportWidth = showState.stageWidth, viewportHeight = showState.stageHeight)
            }

            brandingShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(brandingTexture)
            brandingShape.draw()
            brandingShape.disable()
        }
        pool.recycle()
        // Output already went to the current render target, so no texture is returned.
        return null
    }

    /**
     * Preallocated once and reused on every magnifier update, sized for the square preview.
     */
    private val argbBuffer = IntArray(COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE)
    private val rawBitmap = GlRawBitmap(COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

    /**
     * Updates the magnifier
     */
    private fun updateMagnifierIfNeeded(result: GlTexture) {
        if (colorPipetteState.isInEditMode) {
            // Reading the flag also clears it, so each color pick is taken only once.
            val updatedColor = colorPipetteState.getAndRemoveColorDirtyFlag()
            // Pixels can only be read from a frame buffer texture, so any other texture type is
            // copied into a temporary one first.
            val imgBuffer = result as? GlFrameBufferTexture ?: GlFrameBufferTexture().apply {
                // Copy into a frame buffer texture so that the pixels can be read back
                setBehave(GL10.GL_LINEAR)
                copyFrom(result)
            }

            // The square is centred on the pipette; y is flipped because GL rows start at the
            // bottom. With padding 14 and a 500-high texture, a pipette at (100, 50) reads from x
            // 86, y 435.
            imgBuffer.copyToRaw(
                rawBitmap,
                colorPipetteState.positionX.roundToInt() - COLOR_PICKER_COLOR_PADDING,
                (imgBuffer.textureHeight - 1f - colorPipetteState.positionY).roundToInt() - COLOR_PICKER_COLOR_PADDING,
                COLOR_PICKER_PREVIEW_SIZE,
                COLOR_PICKER_PREVIEW_SIZE
            )

            // Only the temporary copy is released; a result passed in is left untouched.
            if (imgBuffer !== result) {
                imgBuffer.releaseGlContext()
            }

            rawBitmap.copyToBitmapBuffer(argbBuffer)

            colorPipetteState.setPreview(
                argbBuffer,
                COLOR_PICKER_PREVIEW_SIZE,
                COLOR_PICKER_PREVIEW_SIZE
            )

            // A fresh pick takes the color from the preview at once; otherwise the shown color is
            // smoothed toward it.
            if (updatedColor) {
                colorPipetteState.takeColorFromPreview()
            } else {
                colorPipetteState.updateSmoothColor()
            }
        }
    }

    /**
     * Render to offscreen texture
     */
    fun renderToBuffer(): GlFrameBufferTexture {
        // The same frame buffer is reused on every call.
        val texture = offscreenTexture
        try {
            texture.startRecord(true, 0)

            val request = Request.obtain()
            request.setIsPreviewMode(true)
            doOperation(request)
            request.recycle()
        } catch (e: Exception) {
            // Errors are only printed; the texture is still returned and may hold an incomplete
            // frame.
            e.printStackTrace()
        } finally {
            // Recording is stopped whether or not drawing failed.
            texture.stopRecord()
        }
        return texture
    }

    companion object {
        /**
         * Seven density-independent pixels, rounded to whole pixels.
         */
        private val COLOR_PICKER_COLOR_PADDING: Int =
            (PESDK.getAppResource().displayMetrics.density * 7).roundToInt()
        /**
         * Always odd, so the pipette pixel is the exact centre; density 3 gives padding 21 and
         * size 43.
         */
        private val COLOR_PICKER_PREVIEW_SIZE = COLOR_PICKER_COLOR_PADDING * 2 + 1

        /**
         * Base64 image data decoded into brandingTexture.
         */
        private const val BRANDING_LOGO_DATA: String = "iVBORw0KGgoAAAANSUhEUgAAARQAAABcCAMAAACY0rr+AAAAdVBMVEV9e3t+fHxvbW1LSko5NzcpKSkdHBwYFxcSEREjIyMxMTFCQEBWVFRLSUlhYGBWVFQJBwcAAAAEBAQeHBwrKSkNDAw5OTkHBwccHBwXFxcJCQk4Nzc4ODhCQkIqKSkyMDAkIyNBQEApKSkSEhIwMDANDQ1+fHxtWEw1AAAAJ3RSTlOAgIifr7/Q19/Ht6eXoJCY7//3z7/nr+/P1++wsKfAuMeowN+4539V4UI8AAAEaUlEQVR4Ae3bh5LzKBAE4DkcFtk/SMjhtNoc3/8NL23AqMVgFzWX/ulKGy341ONsgmh+IY2iKIqiKIqiKIqiKIqiKIqiKIqi/JxRFEVRFEVRFEVRFLNYrtbrK7teN5vtj/8EijuNp494N0lLmHP+hhZNF9LYzQUwP3IHMHjw7G/9xSjhNCv6yCpM0hNkGSbZYUf2fZjL4Uhn5tfcAUzHLXCAXUmgBEfTXCMKkuQyHitR6Cak2VKMD38PSgMtCAWURRe4jL4OhSYXbylmE5LcSqGMNMldAeU+lLKpQoGquJzXSFIoMD8Dj7IL5eyrUOiQq8oSiyKDAoPZIwqY1KrwKC6k8fQZi0URQhlxehCFnx3MtgaF7Pxpa7EoMigwPwOH8hDOTG9qUBxeGC5tJCkUnJ+OQfHh7DxWoGSq4qEogigHPEkZlAMUYr1svW+fhg6rUoECVSG8PR5JFCV4nJ5ZlOV0489x5zdTlk0FClRlix2+lUOB+ekYlI67l+bxPlcFisMLW0JRRFEsLmYOxaEJV/kKFKyKm/7kVg4F5mfIoeDvfGEfvgYFq9JCUaRQYH46BqX40NknqWoKEg9QFGEUi+cH1+ywCHzqUPxkDVAUIZR4h97QR5r4K1hzE07zQnIoMK2QWzmUuM3NdHquYM1wRSeN4kM2I8mhrOxkfuKV2SuuOdlGaMVRqGGKIojynM5PXMbLEtcckhh5FNMzRZFDcZP5efv+FlE8cy+ky8RWodAzUxQ5lLg0m+675VDwZDGzX4OSqcpIsihNMg6v8bD/OApTlVthlHR+3uIii+MjjMJUZSRhFOrj/Jxs+6mIEowsClOVW3GUIe7yBIIABV75aEVRmKqMJI4SN3+M985eAAWf0N6IojBVuZVHMXF+fDwuoOA9WiuJwlRlJHmUuNU+PtvnEQXvYBpBFKYqq78D5XV+K4hCd/lnpt1H0i49O9fWoDDPbEmjmADZzaOY0ivzvoMq1aNYLIo8CllAcfMoZAsnbcg/t2A2V9auPINSURQBlGd8xwqi4AJxhff5W4n918iZS1EGLIo8Cm41XOdQqGPei2Ie8XlffP35YGZRDquYNplIPA3yKHF5MbdZlBu8Tv54R5ffNv15rz/vJiiY4xlFkUdp4BTnUMiGs+MzZ9uVUcpFkUdx8CJqFsX3gQ8cD270mzJKuSjyKNTjqhEFN8hlpBgL5jxKqSjyKHg+HIdCz+eZ+CzKWEbhiyKPggA9sShxoUz6Ft9seXlTuKLIoxi4QWZQoCu8CfzDrozCF0UeBQt+y6OUVQovvLsyCl8UeRS8+vQsCjzGwTSGe/3mhcooWBRchDyKgZFHlCQ3WZYXRxDT4ekuo/iQxv9tKDA/DY/Cs/QfJBA/fJF5KqMwRalH8acx9BEz90Myxb/DtK8vfTLz66WhXNzwNo5rl1nd7Erxx/Uof0tat1z9meVTa/RDUKUoiqIoiqIoiqIoikZRFEVRFEVRFEVRFEVRFEVRFEVRFIUU4zPvvwMhNKPiPKnqaAAAAABJRU5ErkJggg=="
    }
}
