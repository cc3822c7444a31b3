package ly.img.android.pesdk.backend.model.state

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import java.lang.ref.WeakReference
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.views.GlGround
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * State of the editor preview: stage size, canvas transformation and display events.
 */
class EditorShowState : ImglyState() {

    object Event {
        private const val CLASS = "EditorShowState"

        const val EDIT_MODE = "$CLASS.EDIT_MODE"
        const val IS_READY = "$CLASS.IS_READY"
        /**
         * Dispatched once from [EditorShowState.glPreviewRendered] when the first preview frame is rendered.
         */
        const val PREVIEW_IS_READY = "$CLASS.PREVIEW_IS_READY"
        /**
         * Dispatched from [EditorShowState.callPreviewDirty] when the preview should be updated.
         */
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        /**
         * Dispatched from [EditorShowState.glPreviewRendered] each time a preview frame is rendered.
         */
        const val PREVIEW_RENDERED = "$CLASS.PREVIEW_RENDERED"
        /**
         * Get from [EditorShowState.notifyOnResume] to on time dispatch.
         */
        const val RESUME = "$CLASS.RESUME"
        /**
         * Dispatched from [EditorShowState.notifyOnShutdown].
         */
        const val SHUTDOWN = "$CLASS.SHUTDOWN"
        /**
         * Get from [EditorShowState.notifyOnPause] to on time dispatch.
         */
        const val PAUSE = "$CLASS.PAUSE"
        /**
         * Dispatched when the canvas transformation changes.
         */
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val IMAGE_RECT = "$CLASS.IMAGE_RECT"
        const val CANVAS_MODE = "$CLASS.CANVAS_MODE"
        const val CHANGE_SIZE = "$CLASS.CHANGE_SIZE"
        const val LAYER_TOUCH_START = "$CLASS.LAYER_TOUCH_START"
        const val LAYER_TOUCH_END = "$CLASS.LAYER_TOUCH_END"
        const val CANCELED_LAYER_EVENT = "$CLASS.CANCELED_LAYER_EVENT"
        const val LAYER_DOUBLE_TAPPED = "$CLASS.LAYER_DOUBLE_TAPPED"
        const val STAGE_OVERLAP = "$CLASS.STAGE_OVERLAP"
        const val OPERATION_TRANSPARENCY = "$CLASS.TRANSPARENCY_STATE"
        /**
         * This Event should be called to trigger the an screen overlay ui depend part to draw again.
         */
        const val UI_OVERLAY_INVALID = "$CLASS.UI_OVERLAY_INVALID"
    }

    var isReady = false
        private set
    private var isPreviewReady = false
    var displayUpdatesBlocked = false
        private set
    var isFinishingNow: Boolean = false
        private set
    var isForeground: Boolean = false
    var isPausedForPermissionRequest: Boolean = false
    private var imageHasTransparency: Boolean = false
    private var operationAddsTransparency: Boolean = false

    var canvasMode = DEFAULT_CANVAS_MODE
        set(canvasMode) {
            field = canvasMode
            dispatchEvent(EditorShowState.Event.CANVAS_MODE)
        }

    /**
     * This is the image Rect. If the Image is only 360 x 640 Pixel then is the rec from 0 to 0 to 360 to 640 px.
     */
    var imageRect = Rect(0, 0, 1, 1)
        get() {
            // Until a real size is set, the rect is the 1x1 placeholder; off the UI thread it is
            // replaced lazily from the load state's source size so background renderers never work
            // with a 1x1 image. On the UI thread the placeholder is returned unchanged.
            if (field.width() <= 1 && !ThreadUtils.thisIsUiThread()) {
                field = Rect(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
            }
            return field
        }
        private set

    /**
     * The [imageRect] as MultiRect.
     *
     * This MultiRect must be treated only as READ ONLY!
     */
    val imageRectF: MultiRect = MultiRect.permanent(0f, 0f, 1f, 1f)

    /**
     * The stage rect on the screen, set by [setPreviewSize].
     */
    val realStageRect = Rect()

    /**
     * A simple Wrapper. Call [getVisibleStage]
     */
    private val visibleStage: Rect = Rect()
        get() = getVisibleStage(field)

    // The current surface scale of the image.
    var scale = 1f
        private set

    /**
     * This value is a reference to the preview [GlGround].
     */
    private var _currentPreviewDisplayRef: WeakReference<GlGround?> = WeakReference(null)

    /**
     * This value is a reference to the preview [GlGround].
     */
    var currentPreviewDisplay: GlGround?
        get() = _currentPreviewDisplayRef.get()
        set(value) {
            _currentPreviewDisplayRef = WeakReference(value)
        }

    /**
     * The bottom cut position of the stage. Values below 1 mean no cut.
     */
    var stageBottomCut = -1
        set(value) {
            field = value
            dispatchEvent(Event.STAGE_OVERLAP)
        }

    // Cached arrays used by fitImageToStage.
    private val onImageCenterPos = FloatArray(2)
    /**
     * Reused on every fit to avoid allocating arrays; their values are copied by setTransformation
     * and by the animation listener.
     */
    private val onScreenCenterPos = FloatArray(2)

    /**
     * This is the current surface [Transformation] from the [imageRect] to the [realStageRect] and to zoom preview
     */
    private var canvasTransformation: Transformation? = null

    private val transformSettings: TransformSettings by this@EditorShowState.stateHandlerResolve()
    private val loadState: LoadState by this@EditorShowState.stateHandlerResolve()

    // The object animator reference use for reset and animate canvas.
    private var transformationAnimation: ValueAnimator? = null
    // The TransformationAnimatorListener use for and callback on cancel or end a animation.
    // And will be fill with all data that ness to restore the last animation call
    private val animationListener = TransformationAnimatorListener()


    val stageWidth: Int
        get() = realStageRect.width()


    /**
     * Writes the crop rect of the [TransformSettings] into [outRect].
     *
     * @param outRect the rect that should contains the output
     * @return the output rect.
     */
    fun getCropRegion(outRect: MultiRect): MultiRect {
        val transformer = getStateModel(TransformSettings::class.java)
        return transformer.getCropRect(outRect)
    }

    /**
     * This method obtain the position and with of the screen visible image.
     *
     * @param combinedTransformation The combined roxTransformation and current screen transformation that was used to calculate.
     * @param outRect                The rect will be fill with a position and width of the image on screen.
     * @return the filled rect.
     */
    fun getVisibleImageRegion(combinedTransformation: Transformation, outRect: MultiRect): MultiRect {
        val transformer = getStateModel(TransformSettings::class.java)
        return transformer.getFitRect(outRect, combinedTransformation)
    }

    fun obtainVisibleImageRegion(): MultiRect {
        var transformation = obtainWorldTransformation()
        try {
            val transformer = getStateModel(TransformSettings::class.java)
            val region = MultiRect.obtain()
            return transformer.getFitRect(region, transformation)
        } finally {
            // The world transformation is recycled even if the fit throws; the returned region is
            // obtained from the pool and must be recycled by the caller.
            transformation.recycle()
        }
    }


    /**
     * @return the current image rotation of the [TransformSettings].
     */
    val rotation: Float
        get() = transformSettings.rotation


    /**
     * The Transformation is obtained via `obtain()` and should be recycled
     *
     * @return the current Transformation of the screen
     * @see Transformation
     */
    fun obtainWorldTransformation(): Transformation {
        // The first call creates the permanent canvas transformation and fits the crop to the
        // stage right away, so callers never see an empty transformation.
        if (canvasTransformation == null) {
            canvasTransformation = Transformation.permanent().apply {
                reset()
            }
            onImageRotationChanged(transformSettings) // Trigger a recalculation and create data
        }
        // The result is the image transformation followed by the canvas transformation; the caller
        // owns the returned object and must recycle it.
        val trans = transformSettings.obtainImageTransformation()
        trans.postConcat(canvasTransformation)
        return trans
    }

    /**
     * Obtain a copy of the canvas transformation.
     *
     * @return the canvas transformation
     */
    fun obtainCanvasTransformation(): Transformation {
        if (canvasTransformation == null) {
            canvasTransformation = Transformation.permanent()
            onImageRotationChanged(transformSettings) // Trigger a recalculation and crate data
        }
        // Returns a pooled copy, so callers may change or recycle it without touching the stored
        // transformation.
        return Transformation.obtain(canvasTransformation)
    }

    /**
     * Dispatches [Event.PREVIEW_DIRTY].
     */
    fun callPreviewDirty() {
        dispatchEvent(EditorShowState.Event.PREVIEW_DIRTY)
    }

    /**
     * Marks the editor as finishing.
     */
    fun finishNow() {
        isFinishingNow = true
    }

    /**
     * Called when the editor pauses.
     */
    fun notifyOnPause() {
        // The event is dispatched before isForeground changes, so listeners still see the previous
        // foreground state.
        dispatchEvent(EditorShowState.Event.PAUSE)
        isForeground = false
    }

    /**
     * Called when the editor resumes.
     */
    fun notifyOnResume() {
        // Resuming also clears the permission-pause flag, after the RESUME event has been
        // dispatched.
        dispatchEvent(EditorShowState.Event.RESUME)
        isForeground = true
        isPausedForPermissionRequest = false
    }

    /**
     * Called on shutdown.
     */
    fun notifyOnShutdown() {
        dispatchEvent(EditorShowState.Event.SHUTDOWN)
    }

    fun setPreviewSize(left: Int, top: Int, width: Int, height: Int): EditorShowState {
        // Width and height are turned into right and bottom edges; for example, left 10, width 100
        // gives right 110.
        realStageRect.set(left, top, width + left, height + top)
        dispatchEvent(EditorShowState.Event.CHANGE_SIZE)
        return this
    }

    /**
     * The given mode bits are ORed into one mask; calling it with no arguments sets mode 0.
     */
    fun setCanvasMode(vararg canvasMode: Int) {
        var i: Int = 0
        canvasMode.forEach {
            i = i.or(it)
        }
        this.canvasMode = i
    }

    fun notifyCanceledLayerEvent() {
        dispatchEvent(EditorShowState.Event.CANCELED_LAYER_EVENT)
    }

    fun notifyLayerDoubleTapped() {
        dispatchEvent(EditorShowState.Event.LAYER_DOUBLE_TAPPED)
    }

    /**
     * Notifies whether an operation adds transparency to the output.
     *
     * @param transparencyChanged true if an operation adds transparency, otherwise false.
     */
    fun transparencyChanged(transparencyChanged: Boolean) {
        // The event is sent only when the value actually changes.
        if (this.operationAddsTransparency != transparencyChanged) {
            this.operationAddsTransparency = transparencyChanged
            dispatchEvent(Event.OPERATION_TRANSPARENCY)
        }
    }

    /**
     * This method should be called from the GL-Renderer if this frame of the preview is rendered.
     */
    fun glPreviewRendered() {
        // PREVIEW_IS_READY is sent only for the first rendered frame; PREVIEW_RENDERED is sent for
        // every frame after it.
        if (!isPreviewReady) {
            isPreviewReady = true
            dispatchEvent(Event.PREVIEW_IS_READY)
        }
        dispatchEvent(Event.PREVIEW_RENDERED)
    }

    /**
     * If the preview is set to paused the preview will not be updated on some system changes like layer movement and or zoom.
     *
     * @param shouldPause is the status of the paused preview
     */
    fun blockDisplayUpdates(shouldPause: Boolean) {
        // Unblocking marks the preview dirty only if it was blocked, so repeated unblock calls
        // send no extra events.
        if (shouldPause) {
            displayUpdatesBlocked = true
        } else if (displayUpdatesBlocked) {
            displayUpdatesBlocked = false
            callPreviewDirty()
        }
    }

    /**
     * Writes the stage size, limited by [stageBottomCut], at offset 0, 0 into [outRect].
     */
    fun getVisibleStage(outRect: MultiRect): MultiRect {
        outRect.set(realStageRect)
        // A cut of 0 or below means no cut. The cut is measured in the same coordinates as
        // realStageRect.bottom and is applied before the offset to 0, 0.
        if (stageBottomCut > 0) {
            outRect.setBottom(Math.min(realStageRect.bottom, stageBottomCut))
        }
        outRect.offsetTo(0f, 0f)
        return outRect
    }

    /**
     * Writes the stage size, limited by [stageBottomCut], at offset 0, 0 into [outRect].
     */
    fun getVisibleStage(outRect: Rect): Rect {
        outRect.set(realStageRect)
        if (stageBottomCut > 0) {
            outRect.bottom = Math.min(realStageRect.bottom, stageBottomCut)
        }
        outRect.offsetTo(0, 0)
        return outRect
    }

    fun notifyLayerTouchStart() {
        dispatchEvent(Event.LAYER_TOUCH_START)
    }

    fun notifyLayerTouchEnd() {
        dispatchEvent(Event.LAYER_TOUCH_END)
    }

    /**
     * Called when the image rotation has changed; refits the crop region to the stage.
     *
     * @param transformSettings the transform settings with the new rotation.
     */
    fun onImageRotationChanged(transformSettings: TransformSettings) {
        val cropRect = transformSettings.obtainCropRect()
        fitImageToStage(cropRect, layerDownScaleFactor, false)
        cropRect.recycle()
    }

    val layerDownScaleFactor: Float
        get() {
            val selected = getStateModel(LayerListSettings::class.java).selected
            // Without a selected layer no downscaling is applied.
            return if (selected == null) 1f else selected.scaleDownFactor
        }

    /**
     * Cancels a running transformation animation and sets the canvas transformation directly.
     *
     * @param imageScale           the scale of the image
     * @param sourceImagePos       the position on the image
     * @param destinationScreenPos the target position on the screen
     */
    fun setTransformation(imageScale: Float,
                          sourceImagePos: FloatArray,
                          destinationScreenPos: FloatArray) {
        // A direct set cancels any running animation, so the animation cannot overwrite it on
        // later frames or at its end.
        transformationAnimation?.cancel()
        scale = imageScale
        // Does nothing while the canvas transformation is still null; it is created on the first
        // obtainWorldTransformation or obtainCanvasTransformation call.
        canvasTransformation?.setTo(scale, 0f, false, sourceImagePos, destinationScreenPos)
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * Get the image centered in screen with the maximal possible size.
     *
     * @param animated for Animation
     */
    fun fitImageToStage(animated: Boolean) {
        val transformer = transformSettings
        val cropRect = transformer.getCropRect(MultiRect.obtain())
        fitImageToStage(cropRect, layerDownScaleFactor, animated)
        cropRect.recycle()
    }

    /**
     * Get the image centered in screen with the maximal possible size.
     *
     * @param animated for Animation
     */
    fun fitImageToStage(cropRect: MultiRect, downScale: Float, animated: Boolean) {
        val visibleStage = visibleStage
        // The scale is the smaller of the width and height ratios, so the whole crop fits the
        // visible stage. For example, a 1000x500 stage and a 2000x2000 crop with downScale 1 give
        // min(0.5, 0.25) = 0.25. The result is held at no less than 0.0001 so an empty stage never
        // gives a zero scale.
        val scale = butMin(Math.min(visibleStage.width() / (cropRect.width() * downScale),
                visibleStage.height() / (cropRect.height() * downScale)), 0.0001f)


        onImageCenterPos[0] = cropRect.centerX()
        onImageCenterPos[1] = cropRect.centerY()
        onScreenCenterPos[0] = visibleStage.centerX().toFloat()
        onScreenCenterPos[1] = visibleStage.centerY().toFloat()

        if (animated) {
            animateTransformation(200, 500, scale, onImageCenterPos, onScreenCenterPos)
        } else {
            setTransformation(scale, onImageCenterPos, onScreenCenterPos)
        }
    }

    /**
     * Get the image centered in screen with the maximal possible size.
     *
     * @param animated for Animation
     */
    fun fitImageToStage(cropRect: MultiRect, animated: Boolean) {
        fitImageToStage(cropRect, layerDownScaleFactor, animated)
    }

    /**
     * Both the editor ready flag and the first rendered frame are required.
     */
    fun isPreviewReady() = isReady && isPreviewReady


    /**
     * True only if every bit of id is set, so a combined id needs all of its modes.
     */
    fun hasCanvasMode(id: Int) = canvasMode and id == id

    private fun setCanvasTransformation(imageTransformation: Transformation?) {
        this.canvasTransformation = imageTransformation
        dispatchEvent(Event.TRANSFORMATION)
    }

    val stageHeight: Int
        get() = realStageRect.height()

    fun callReady() {
        isReady = true
        dispatchEvent(Event.IS_READY)
    }

    fun imageHasTransparencySupport() = imageHasTransparency

    fun operationAddsTransparency() = operationAddsTransparency

    /**
     * The output keeps transparency if either the source image or an operation supplies it.
     */
    fun outputWithTransparency() = imageHasTransparency || operationAddsTransparency

    fun triggerUiOverlayRedraw() {
        dispatchEvent(Event.UI_OVERLAY_INVALID)
    }

    /**
     * Refits the crop region to the stage on the main thread.
     */
    fun invalidateCrop() {
        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                val cropRegion = getCropRegion(MultiRect.obtain())
                fitImageToStage(cropRegion, false)
                cropRegion.recycle()
            }
        })
    }

    /**
     * Calls a recalculation of the transformation stage.
     */
    fun invalidateImageRect(loadState: LoadState) {
        // Nothing is done until both a source size and a non-empty stage are known, because
        // fitting needs both and would divide by zero otherwise.
        if (!loadState.sourceSize.isZero && realStageRect.width() > 0 && realStageRect.height() > 0) {
            // Only PNG sources count as having transparency here.
            imageHasTransparency = loadState.imageSource?.imageFormat == ImageFileFormat.PNG
            imageRect = Rect(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
            imageRectF.set(imageRect)
            dispatchEvent(EditorShowState.Event.IMAGE_RECT)
            // The fit is posted to the main thread, while the rect and the event are updated at
            // once on the calling thread.
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    val cropRegion = getCropRegion(MultiRect.obtain())
                    fitImageToStage(cropRegion, false)
                    cropRegion.recycle()
                }
            })
        }
    }

    /**
     * {@link Parcelable}
     *
     * @return A bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returned all the [RoxOperation] that need to be run. Each render run request the current operations stack to render the image correct.
     *
     * @return the current Operation stack.
     * @see RoxOperation
     */
    fun getRoxOperationClasses(): Array<Class<out RoxOperation>> {
        return ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_stack, RoxOperation::class.java)
    }


    /**
     * This methode start a transformation Animation.
     *
     * @param delayMS              the time to wait until the animation starts.
     * @param durationMS           the duration time of the animation.
     * @param imageToFit           the target scale of the image.
     * @param sourceImagePos       the position on the image.
     * @param destinationScreenPos the target position on the screen.
     */
    fun animateTransformation(delayMS: Int,
                              durationMS: Int,
                              imageToFit: Float,
                              sourceImagePos: FloatArray,
                              destinationScreenPos: FloatArray) {
        // Cancelling first fires onAnimationCancel, so the old run cannot apply its end state
        // after the new target is stored in the listener below.
        transformationAnimation?.cancel()
        val transformationValue = Transformation.obtain(canvasTransformation)
        val requestedTransformation = Transformation.obtain()
        requestedTransformation.setTo(imageToFit, 0f, false, sourceImagePos, destinationScreenPos)

        // The animator is created only once and reused: later calls just swap its start and end
        // values, so the update and end listeners are never added twice.
        transformationAnimation?.setObjectValues(transformationValue, requestedTransformation)
                ?: ObjectAnimator.ofObject(Transformation.EVALUATOR, transformationValue, requestedTransformation)
                        .apply {
                            addUpdateListener { animation -> setCanvasTransformation(animation.animatedValue as Transformation) }
                            addListener(animationListener)
                            transformationAnimation = this
                        }

        // The listener keeps its own copies of the target, because callers may reuse the passed
        // arrays, as fitImageToStage does with its cached arrays.
        animationListener.apply {
            isCanceled = false
            scaleArg = imageToFit
            sourceImagePos.copyInto(this.sourceImagePos)
            destinationScreenPos.copyInto(this.destinationScreenPos)
        }

        transformationAnimation?.run {
            startDelay = delayMS.toLong()
            duration = durationMS.toLong()
            start()
        }
    }

    private inner class TransformationAnimatorListener : Animator.AnimatorListener {
        var isCanceled: Boolean = false
        internal var scaleArg: Float = 0.toFloat()
        internal var sourceImagePos = floatArrayOf(0f, 0f)
        internal var destinationScreenPos = floatArrayOf(0f, 0f)

        @Override
        override fun onAnimationStart(animation: Animator) {
            // Each start clears the flag, so a reused animator that was cancelled earlier still
            // applies its end state.
            isCanceled = false
        }

        @Override
        override fun onAnimationEnd(animation: Animator) {
            // The animator's final frame is not trusted as the end state; when the animation ends
            // without being cancelled, the exact target is applied through setTransformation,
            // which also updates scale. A cancelled run skips this so a newer transformation is
            // not overwritten.
            if (!isCanceled) {
                setTransformation(scaleArg, sourceImagePos, destinationScreenPos)
            }
        }

        @Override
        override fun onAnimationCancel(animation: Animator) {
            isCanceled = true
        }

        @Override
        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    companion object {
        @JvmField
        var DEFAULT_CANVAS_MODE: Int = 0b1111
    }
}
