/*
 * Draws a frame image over the photo as a GL layer and, while the layer is enabled, lets touch
 * gestures move, scale and rotate the crop. Settings or image-rect changes call reloadFrame: a
 * non-frame config clears the texture at once, while any other config goes to frameReloadTask,
 * which draws the frame into a bitmap through FrameDrawer, hands it to frameTexture and requests a
 * render. onDrawLayer draws that texture through an opacity program. In preview it uses the fit
 * rect; for other requests it first redraws the frame at the requested region. onDrawUI shades
 * everything outside the visible image region.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

class FrameGlLayer(stateHandler: StateHandler, settings: FrameSettings) : GlLayer(stateHandler) {
    private val transformSettings: TransformSettings by stateHandlerResolve()

    //region GLES Stuff
    private val frameRect by SetupInit { GlRect() }
    /**
     * Filled only through setBitmapFromWorker, from either a drawn frame bitmap or the empty
     * NOTHING_BITMAP.
     */
    private val frameTexture by SetupInit(GlImageTexture.Create::invoke)
    private val frameDrawProgram by SetupInit { GlProgramFrameOpacity() }
    //endregion

    private var currentFrameConfig = settings.frameConfig
    private var settings = settings

    /**
     * Gesture state: the crop center, rotation and crop rect are saved at each checkpoint, and
     * every later move is applied to these saved values.
     */
    private var isMoving = false
    private var startX = 0f
    private var startY = 0f
    private var startRotation = 0f
    private val startCropRect = MultiRect.permanent()

    private val outerRangePaint = Paint()
    private val imageRectF = RectF()

    override fun glSetup(): Boolean {
        reloadFrame()
        return true
    }

    override fun isRelativeToCrop() = true

    override fun onDrawLayer(requested: Requested) {
        val config = currentFrameConfig

        if (!config.isNonFrame) {
            val drawRect: MultiRect
            // Preview reuses the loaded texture, while other requests redraw the frame at the
            // requested region's size so it matches the output.
            if (requested.isPreviewMode) {
                drawRect = transformSettings.obtainFitRect(requested.transformation)
            } else {
                createFrame(config, requested)
                drawRect = MultiRect.obtain(requested.region)
            }

            val region = requested.region
            frameDrawProgram.setProgramConfig(frameTexture.isExternalTexture())
            frameRect.setShape(drawRect, null, region, false)

            frameRect.enable(frameDrawProgram)
            frameDrawProgram.setUniformImage(frameTexture)
            // Opacity comes from a color matrix at draw time, so changing frameOpacity needs no
            // new bitmap.
            frameDrawProgram.setAndroidColorMatrix(ColorMatrixUtils.generateOpacityMatrix(settings.frameOpacity))
            frameRect.draw()
            frameRect.disable()

            // drawRect comes from a MultiRect pool in both branches and is handed back here.
            drawRect.recycle()
        }
    }

    override fun onActivated() {
        super.onActivated()
        showState.fitImageToStage(true)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        showState.fitImageToStage(true)
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)
        if (isEnabled) {
            transformSettings.obtainCropRect().use { cropRect: MultiRect ->
                when {
                    event.isRelease -> {
                        isMoving = false
                        showState.fitImageToStage(cropRect, false)
                    }
                    event.isCheckpoint -> {
                        startX = cropRect.centerX()
                        startY = cropRect.centerY()
                        startRotation = transformSettings.rotation

                        startCropRect.set(cropRect)
                        isMoving = true
                    }
                    // Example: a pinch with scale 2 halves the saved crop around its center, so
                    // the image looks twice as large.
                    isMoving -> {
                        event.obtainTransformDifference().use { tDiff: TransformedMotionEvent.TransformDiff ->
                            cropRect.set(startCropRect)
                            cropRect.scaleCentered(1f / tDiff.scale)
                            // The finger offset is subtracted, so the crop moves the opposite way
                            // and the image appears to follow the finger.
                            cropRect.setCenter(startX - tDiff.xDiff, startY - tDiff.yDiff)
                            transformSettings.setCropRect(cropRect)

                            transformSettings.rotation = startRotation + tDiff.angleDiff
                        }

                        showState.fitImageToStage(false)
                    }
                }
            }
        }
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (isEnabled) {
            // Idle shading is opaque black; during a drag the alpha is 0xcc (about 80%), so the
            // image outside the crop stays faintly visible.
            outerRangePaint.color = if (isMoving) {
                OUTER_RANGE_DRAG_COLOR
            } else {
                OUTER_RANGE_IDLE_COLOR
            }
            outerRangePaint.style = Paint.Style.FILL
            val surfaceWidth = canvas.width.toFloat()
            val surfaceHeight = canvas.height.toFloat()

            showState.obtainVisibleImageRegion().use { imageRect: MultiRect ->
                canvas.drawRect(0f, 0f, surfaceWidth, imageRect.top, outerRangePaint)
                canvas.drawRect(0f, imageRect.top, imageRect.left, imageRect.bottom, outerRangePaint)
                canvas.drawRect(imageRect.right, imageRect.top, surfaceWidth, imageRect.bottom, outerRangePaint)
                canvas.drawRect(0f, imageRect.bottom, surfaceWidth, surfaceHeight, outerRangePaint)
            }
        }
    }

    /**
     * Shares the layer's monitor with createFrame; run in frameReloadTask locks the task object
     * instead.
     */
    @Synchronized
    protected fun reloadFrame() {
        val config = settings.frameConfig
        if (!config.isNonFrame) {
            frameReloadTask()
        } else {
            // A non-frame config is applied at once on this thread by clearing the texture; no
            // worker task is involved.
            currentFrameConfig = config
            frameTexture.setBitmapFromWorker(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        }
    }

    private val frameReloadTask = object : ThreadUtils.ReplaceThreadRunnable(frameLoadTaskId) {
        @Synchronized
        override fun run() {
            val config = this@FrameGlLayer.settings.frameConfig
            currentFrameConfig = config
            createFrame(config)
            render()
        }
    }

    @Synchronized
    private fun createFrame(config: FrameAsset, requested: Requested? = null) {
        // Every rect captured by mark is recycled when this use block ends.
        RecyclerMark.obtain().use { mark ->

            if (!config.isNonFrame) {
                val cropRect = if (requested == null) {
                    showState.obtainVisibleImageRegion().also { mark.captureRecycleAble(it) }
                } else {
                    transformSettings.obtainCropRect().also { mark.captureRecycleAble(it) }
                }

                val rectToDrawIn = requested?.region ?: cropRect
                // The bitmap is limited to half of the maximum texture size
                val bitmap = Bitmap.createBitmap(
                    rectToDrawIn.width().roundToInt().butMax(GlTexture.maxTextureSize / 2),
                    rectToDrawIn.height().roundToInt().butMax(GlTexture.maxTextureSize / 2),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap).apply {
                    // butMax(1f) keeps the scale at 1 or below, so the frame is never enlarged.
                    scale((bitmap.width / rectToDrawIn.width()).butMax(1f), (bitmap.height / rectToDrawIn.height()).butMax(1f))
                    drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
                val areaToDraw = cropRect.obtainRoundOut().also { mark.captureRecycleAble(it) }

                FrameDrawer.draw(config, canvas, areaToDraw, rectToDrawIn, settings.frameScale)

                frameTexture.setBitmapFromWorker(bitmap)
            }
        }
    }

    /**
     * Equality depends only on the class, so any two FrameGlLayer instances are equal; hashCode
     * matches by hashing the class.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other == null -> false
            this.javaClass != other.javaClass -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    // The accessor calls this internal function by the JVM name of its original module.
    @JvmName("onLayerDirty\$pesdk_backend_frame_release")
    internal fun onLayerDirty() {
        // Rendering is skipped until GL setup has run.
        if (isSetupDone()) {
            render()
        }
    }

    fun onSettingsChangeEvent() {
        if (isSetupDone()) {
            reloadFrame()
        }
    }

    /**
     * The rect is stored every time, but the frame is only reloaded once setup has created the
     * texture; render is requested in both cases.
     */
    override fun setImageRect(rect: Rect) {
        imageRectF.set(rect)
        if (isSetupDone()) {
            reloadFrame()
        }
        render()
    }

    companion object {
        private const val frameLoadTaskId = "FrameLoad"
        var OUTER_RANGE_IDLE_COLOR = 0xff000000.toInt()
        var OUTER_RANGE_DRAG_COLOR = 0xcc000000.toInt()
    }
}
