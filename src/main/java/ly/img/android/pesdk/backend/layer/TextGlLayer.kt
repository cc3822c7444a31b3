/*
 * Renders a text sticker layer: a TextInBoundsDrawer lays out the text, drawText paints it with
 * its background into a GlCanvasTexture, and GlProgramStickerDraw draws that texture on a
 * GlLayerRect. In edit mode the layer also handles touch gestures that move, scale, rotate and
 * widen the text box, with snapping guides. Settings events reach onStateChangeEvent, which calls
 * refreshTexture. That syncs the drawer's paint, text and width from the config, pushes the drawer
 * state to its worker copy, and asks loadBitmapCache whether the cached texture must be drawn
 * again. The cache task draws under a lock and then posts afterTextureUpdated, which renders and
 * replays any refresh that came in meanwhile. Sprite geometry uses a text space whose height of
 * 1000 maps to the sprite's text size.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.ui.layer.TouchableUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Registered as a settings callback only between onAttachedToUI and onDetachedFromUI, so
 * onStateChangeEvent receives settings events only during that time.
 */
open class TextGlLayer(stateHandler: StateHandler, internal val settings: TextLayerSettings) : AbstractSpriteLayer(stateHandler, settings), EventListenerInterface {

    /**
     * Resolved on first use, not at construction, so the state handler is queried only once the
     * layer actually needs the crop flip state.
     */
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    /**
     * identityHashCode makes the task name differ per layer instance, so two text layers do not
     * share one render task.
     */
    private val renderTaskID = "TextRenderer${System.identityHashCode(this)}"
    /**
     * Reused gesture vectors. formatPos holds the pose computed for the current motion event,
     * startPos the pose captured at the gesture checkpoint, and startAdjustWidth the handle
     * position and width at the start of a width drag.
     */
    private var formatPos = TransformedVector()
    private var startPos = TransformedVector()
    private var startAdjustWidth = TransformedVector()

    /**
     * Set by setImageRect and cleared by the imageSize getter when it reads loadState.sourceSize,
     * so the next read after an image change passes the condition and fetches the size again.
     */
    private var imageDataIsInvalid = true
    private val imageSize: ImageSize by SingletonReference<ImageSize>({ imageDataIsInvalid || it.isZero }) {
        imageDataIsInvalid = false
        loadState.sourceSize
    }
    /**
     * Size in pixels the cache task renders at. It is written on the main thread in
     * loadBitmapCache just before the task is started, and read inside the task.
     */
    internal var neededCacheSize = intArrayOf(0, 0)
    /**
     * Last clamped cache size requested. A zero in either slot forces the next loadBitmapCache to
     * render. refreshTexture, glSetup and onRebound reset it to zero for that reason.
     */
    private var lastRequestedCacheSize = intArrayOf(0, 0)

    /**
     * Main-thread drawer. obtainRealBounds reads it on the UI thread and its workerSafe snapshot
     * on other threads. pushStateToWorker is called after every change here and before a texture
     * render starts.
     */
    internal val textDrawer = TextInBoundsDrawer()
    private val backgroundPaint = Paint()

    private val boundingBoxUIElement: AdjustableBoundingBoxUIElement = AdjustableBoundingBoxUIElement()
    private val snappingHelper = SnappingHelper(
            SNAP_RANGE_IN_DP,
            SNAP_PADDING_LEFT,
            SNAP_PADDING_TOP,
            SNAP_PADDING_RIGHT,
            SNAP_PADDING_BOTTOM,
            SNAP_TO_HORIZONTAL_CENTER,
            SNAP_TO_VERTICAL_CENTER,
            SORTED_ROTATION_SNAP_POINTS, stateHandler
    )

    /**
     * Set when refreshTexture arrives while a cache render is running, and consumed by
     * afterTextureUpdated once that render ends, so the latest settings are rendered after all.
     */
    @Volatile
    private var wantRefresh = false
    /**
     * Drawn into by both the cache task and the non-preview path of onDrawLayer. Only the cache
     * task holds loadPictureCacheTaskLook while doing so.
     */
    internal val glTexture: GlCanvasTexture by SetupInit { GlCanvasTexture() }
    private val glLayerRect: GlLayerRect by SetupInit { GlLayerRect() }
    private val glProgramSticker: GlProgramStickerDraw by SetupInit { GlProgramStickerDraw() }
    internal val loadPictureCacheTaskLook = ReentrantLock()
    /**
     * Cache render, run inline by loadBitmapCache(sync = true) and otherwise started with invoke.
     * The work runs under loadPictureCacheTaskLook, and afterTextureUpdated is invoked only after
     * the lock is released.
     */
    private val loadPictureCacheTask = ReplaceRunnable(renderTaskID) {
        loadPictureCacheTaskLook.withLock {
            val cacheWidth = neededCacheSize[0]
            val cacheHeight = neededCacheSize[1]
            val workerSafe = textDrawer.workerSafe
            // setSize comes before lockCanvas so the canvas obtained matches the size from
            // neededCacheSize.
            glTexture.setSize(cacheWidth, cacheHeight)
            val canvas = glTexture.lockCanvas()
            // When no canvas is available, nothing is drawn and isInitialTextureRendered is left
            // as it was. isCacheLoading is still cleared below, so later refreshes are not held
            // back.
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    // Scale the text bounds to the size of the cache texture
                    val bounds = workerSafe.obtainRealRectWithBounds()
                    // Maps the text bounds onto the whole cache. For example, bounds of 500 by 100
                    // in a 256 by 128 cache give x scale 0.512 and y scale 1.28. drawText then
                    // moves the bounds' top-left corner to the origin.
                    canvas.scale(cacheWidth / bounds.width, cacheHeight / bounds.height)
                    bounds.recycle()
                    drawText(canvas, settings.stickerConfig, workerSafe)
                } finally {
                    // Unlocked in finally so the texture canvas is released even if drawing
                    // throws.
                    glTexture.unlock()
                }
                // Set only after a successful draw. onDrawLayer in preview mode shows nothing
                // until this is true.
                isInitialTextureRendered = true
            }
            isCacheLoading = false
        }
        // Posted after the lock is released, so render and any replayed refresh do not run while
        // this task still holds the lock.
        afterTextureUpdated.invoke()
    }

    internal val afterTextureUpdated = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            render()

            // isCacheLoading is already false at this point, so the replayed refreshTexture starts
            // a new render instead of setting the flag again.
            if (wantRefresh) {
                wantRefresh = false
                refreshTexture()
            }
        }
    }

    /**
     * Invoked by onDrawLayer on every preview draw. loadBitmapCache re-renders only when the
     * on-screen size moved more than CACHE_THRESHOLD pixels from the last request, so repeated
     * frames at the same zoom cost no render.
     */
    private val requestCacheReloading = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
        }
    }

    /**
     * Invoked once from init. Only the side effect of reading the typeface getter matters; the
     * value is discarded.
     */
    private val loadExternalFont = SequenceRunnable("FontLoader_${System.identityHashCode(this)}") {
        // Resolving the typeface loads the font off the main thread
        settings.stickerConfig.typeface
    }

    init {
        // Lets the layer draw in onDrawUI.
        willDrawUi = true
        loadExternalFont.invoke()
    }

    /**
     * Places the bounding box at the sprite's source position and rotation under the screen
     * transformation, then sizes it to the width and height of the destination rect.
     */
    private fun updateUIElements() {
        obtainSpriteDestinationRect(imageToScreenUITransformation)

        TransformedVector.obtain().apply {
            updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            setRelativeSource(settings.spriteX, settings.spriteY,
                    settings.stickerWidth,
                    settings.stickerTextSize,
                    settings.stickerRotation)
        }.recycleWithResult { spritePos ->

            val resultRect = MultiRect.obtain()

            with(boundingBoxUIElement) {
                setWorldTransformation(imageToScreenUITransformation)
                setPos(spritePos.sourcePositionX, spritePos.sourcePositionY)
                setRotation(spritePos.sourceRotation)
                resultRect.recycle()
            }
            val rect = obtainSpriteDestinationRect(imageToScreenUITransformation).apply {
                boundingBoxUIElement.setSize(width(), height())
            }
            rect.recycle()
        }
    }

    /**
     * Bitmap filtering smooths the emoji bitmap, which drawText renders at a quarter of the size
     * and then draws back over the full bounds.
     */
    val emojiImagePaint: Paint = Paint().also {
        it.isFilterBitmap = true
    }

    /**
     * setRelativeSource is fed the width, text size and rotation from settings. A null
     * transformation is used by obtainSpriteMatrix to stay in image source space. The caller owns
     * the returned vector and must recycle it.
     */
    open fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val spriteVector = TransformedVector.obtain()
        spriteVector.updateTransformation(transformation, imageSize.width, imageSize.height)
        spriteVector.setRelativeSource(settings.spriteX, settings.spriteY,
                settings.stickerWidth,
                settings.stickerTextSize,
                settings.stickerRotation)
        return spriteVector
    }

    /**
     * Returns the drawer's current bounds in text space, in a pooled MultiRect that the caller
     * recycles. Worker threads read the workerSafe snapshot so they never touch the main drawer
     * while it is being changed.
     */
    private fun obtainRealBounds(): MultiRect {

        return if (ThreadUtils.thisIsUiThread())
            textDrawer.getRealBounds(MultiRect.obtain())
        else
            textDrawer.workerSafe.getRealBounds(MultiRect.obtain())
    }

    /**
     * Box of the text centered on the origin in the transformation's source units, with padding,
     * meant to be placed with obtainSpriteMatrix. For example, bounds 0,0,600,200 with padding 10
     * and sprite height 50: centering gives -300,-100,300,100; the margin gives 620 by 220; scale
     * 0.05 gives 31 by 11.
     */
    open fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        return obtainSpriteVector(transformation).recycleWithResult { spritePos ->
            val scale = spritePos.sourceHeight / 1000f

            val rect = obtainRealBounds().apply {
                offset(-right / 2, -bottom / 2)
                addMargin(textPadding)
                scaleSize(scale)
            }
            rect
        }
    }

    /**
     * The same padded box in screen units, using destinationHeight, mapped through translate,
     * optional flip and optional rotation about the sprite center. mapRect returns axis-aligned
     * bounds, so for rotated text withRotation = true gives a larger rect than false.
     */
    open fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        return obtainSpriteVector(imageToScreenUITransformation).recycleWithResult { spritePos ->
            val rect = obtainRealBounds()

            val baseHeight = 1000
            val scale = spritePos.destinationHeight / baseHeight

            rect.offset(-rect.right / 2, -rect.bottom / 2)
            rect.addMargin(textPadding)
            rect.scaleSize(scale)
            // Re-centers the scaled box on the origin, so the translation below puts its center
            // exactly on the sprite position.
            rect.offset(-rect.centerX(), -rect.centerY())
            Transformation.obtain().recycleWithResult { matrix ->

                matrix.postTranslate(spritePos.destinationPositionX, spritePos.destinationPositionY)
                if (settings.isHorizontalFlipped)
                    matrix.postScale(-1f, 1f, spritePos.destinationPositionX, spritePos.destinationPositionY)
                if (withRotation) {
                    matrix.postRotate(
                            spritePos.destinationRotation,
                            spritePos.destinationPositionX,
                            spritePos.destinationPositionY)
                }
                matrix.mapRect(rect)
            }
            rect
        }
    }

    /**
     * Source-space placement of the sprite: translate to its position, then mirror and rotate
     * about that same point. onDrawLayer and doRespondOnClick append a further transformation with
     * postConcat. The caller recycles the result.
     */
    open fun obtainSpriteMatrix(): Transformation {
        return obtainSpriteVector(null).recycleWithResult { sprite ->
            val matrix = Transformation.obtain()
            matrix.postTranslate(sprite.sourcePositionX, sprite.sourcePositionY)
            if (settings.isHorizontalFlipped)
                matrix.postScale(-1f, 1f, sprite.sourcePositionX, sprite.sourcePositionY)
            matrix.postRotate(sprite.sourceRotation, sprite.sourcePositionX, sprite.sourcePositionY)
            matrix
        }
    }

    /**
     * Padding in text space, one fifth of a line. For example, a line height of 120 gives 24 units
     * on each side.
     */
    private val textPadding: Float
        get() = textDrawer.lineHeight / 5

    private val config get() = settings.stickerConfig


    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Guides and the bounding box appear only in edit mode. The mark gathers the four pooled
     * objects passed to drawSnappingGuides so they can be recycled together afterwards.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.isInEditMode) {

            val mark = RecyclerMark.obtain()
            val snappingHelper = snappingHelper
            // Draw the snapping guides
            snappingHelper.drawSnappingGuides(canvas,
                    obtainSpriteVector(imageToScreenUITransformation).alsoRecyclable(mark),
                    obtainSpriteScreenBounds(false).alsoRecyclable(mark),
                    obtainSpriteScreenBounds(true).alsoRecyclable(mark),
                    showState.obtainVisibleImageRegion().alsoRecyclable(mark) as MultiRect
            )
            mark.recycle()
            // Refreshed right before drawing so the box matches the current pose and zoom.
            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)

    }


    /**
     * Gesture state chosen at the checkpoint event and reused by every following move event until
     * the next checkpoint.
     */
    private var isMotionToAdjustBoundingBox: Boolean = false
    private var isMotionWithFixedCenterPoint: Boolean = false
    private var startFixedCenterPointX: Float = 0f
    private var startFixedCenterPointY: Float = 0f

    /**
     * Each image rect change takes the new world transformation, marks the source size as stale
     * and runs init again, so text, layout and the texture are rebuilt.
     */
    override fun setImageRect(rect: Rect) {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
        imageDataIsInvalid = true
        init()
    }

    /**
     * Applies the config to the drawer, then positions it. A stored position keeps its width;
     * otherwise the text is placed and fitted. On the first call, refreshTexture returns at once
     * because isInitialInfoLoaded is still false; the first texture comes from a later
     * refreshTexture, such as the one in afterGlSetupDone.
     */
    private fun init() {
        val config = settings.stickerConfig
        val text = config.text
        val textDrawer = textDrawer
        val paint = textDrawer.paint
        paint.typeface = config.typeface
        paint.textAlign = config.align
        // The text is set before width or fitting so that both measure the current text.
        textDrawer.setText(text, false, paint)
        renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(text)

        if (settings.hasInitialPosition()) {
            updateDrawerWidth()
        } else {
            setInitialPosition()
        }
        textDrawer.pushStateToWorker()
        refreshTexture()
        isInitialInfoLoaded = true
        render()
    }

    /**
     * Centers the text in the visible image region, 75% of its short side wide with a text size of
     * 5% of it. For example, an 1000 by 800 region gives a box 600 wide with text size 40. The
     * flip is matched to the image, and setFitSize then shrinks the width to the text.
     */
    protected open fun setInitialPosition() {
        RecyclerMark.obtain().recycleWithResult {
            val onScreenPositioning = obtainSpriteVector(imageToScreenUITransformation).alsoRecyclable(it)

            val rect = showState.obtainVisibleImageRegion().alsoRecyclable(it) as MultiRect
            val border = Math.min(rect.width, rect.height)
            val size = border * 0.75f
            val textSize = border * 0.05f
            onScreenPositioning.setDestination(rect.centerX(), rect.centerY(), size, textSize, 0f)

            settings.setPosition(
                    onScreenPositioning.relativeSourcePositionX, onScreenPositioning.relativeSourcePositionY,
                    onScreenPositioning.sourceRotation,
                    onScreenPositioning.relativeSourceHeightShortSide, onScreenPositioning.relativeSourceWidthShortSide)
            if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped)
                settings.flipHorizontal()
            setFitSize()

        }
    }

    /**
     * Toggles only on a mismatch, so calling it again with the same image state changes nothing.
     */
    fun onFlipImage(transformSettings: TransformSettings) {
        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped)
            settings.flipHorizontal()
    }

    /**
     * Converts the sprite width into text space, whose height is 1000. For example, source width
     * 300 and height 50 give a drawer width of 6000.
     */
    fun updateDrawerWidth() {
        obtainSpriteVector(imageToScreenUITransformation).recycleWithResult { spritePos ->
            val width = (spritePos.sourceWidth * 1000f / spritePos.sourceHeight).roundToInt()
            textDrawer.setWidth(width)
        }
    }

    /**
     * Fits the box width to the text, limited by the visible region's width expressed in text
     * space. For example, region width 800 and source height 40 give scale 0.04 and a limit of
     * 20000. A fitted width of 5000 then becomes radius 200, which is stored as the relative
     * sticker width.
     */
    protected fun setFitSize() {
        obtainSpriteVector(imageToScreenUITransformation).recycleWithResult { spritePos ->
            formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

            showState.obtainVisibleImageRegion().recycleWithResult { vol ->
                val vir = vol as MultiRect
                val scale = spritePos.sourceHeight / 1000f
                val maxRadius = vir.width / scale

                val radius = textDrawer.resetBoundsToFitSize(maxRadius.roundToInt()) * scale
                formatPos.setSourceRadius(radius)
            }
            settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
        }
    }

    /**
     * Calls are ignored until init has run. While a cache render runs, a non-sync call only sets
     * wantRefresh, and afterTextureUpdated replays it later. sync = true always renders now.
     */
    open fun refreshTexture(sync: Boolean = false) {
        if (!isInitialInfoLoaded)
            return
        if (isCacheLoading && !sync)
            wantRefresh = true
        else {
            isCacheLoading = true
            // Zeroing forces loadBitmapCache to render even if the on-screen size is unchanged,
            // because the content may have changed.
            lastRequestedCacheSize[0] = 0
            lastRequestedCacheSize[1] = 0

            val paint = textDrawer.paint
            // A change is detected by comparing the drawer's current typeface and text with the
            // config, not by tracking events.
            val differentFont = paint.typeface != config.typeface
            val textChanged = textDrawer.text != config.text
            if (textChanged) {
                renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(config.text)
            }
            paint.textAlign = config.align
            if (differentFont || textChanged) {
                paint.typeface = config.typeface
                textDrawer.invalidate(BOUNDING_BOX_WIDTH_AUTO_FIT)
                textDrawer.setText(config.text, BOUNDING_BOX_WIDTH_AUTO_FIT)

                // With auto-fit, a new text or font resizes the box to the text; otherwise the
                // stored width is kept and only converted into text space.
                if (BOUNDING_BOX_WIDTH_AUTO_FIT) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            } else {
                // A negative stored width means no width has been set yet, so the box is fitted.
                if (settings.stickerWidth < 0) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            }
            // Pushed before loadBitmapCache so the cache task and onDrawLayer read the new layout
            // from workerSafe.
            textDrawer.pushStateToWorker()
            loadBitmapCache(sync)
            render()
        }
    }

    /**
     * The condition reads (!sync && !isSetupDone()) || isHeadlessRenderer. In those cases
     * isCacheLoading is cleared so refreshTexture does not keep deferring. Otherwise the needed
     * size is the text box's screen size.
     */
    open fun loadBitmapCache(sync: Boolean = false) {
        if (!sync && !isSetupDone() || isHeadlessRenderer) {
            isCacheLoading = false
        } else {
            obtainSpriteDestinationRect(imageToScreenUITransformation)
                    .recycleWithResult {
                        loadBitmapCache(it.width.roundToInt(), it.height.roundToInt(), sync)
                    }
        }
    }

    /**
     * Load bitmap cache by
     *
     * @param width  the width the texture needs
     * @param height  the height the texture needs
     */
    open fun loadBitmapCache(width: Int, height: Int, sync: Boolean = false) {
        // Only for sync calls or after setup; headless renderers never build a cache.
        if (sync || isSetupDone()) {
            val isHeadless = isHeadlessRenderer
            if (isHeadless) {
                return
            }
            val minCacheSize = CACHE_THRESHOLD

            // Each side is clamped to 128..2048. For example, a request of 3000 by 40 becomes 2048
            // by 128.
            val newSizeX = clamp(width, minCacheSize, MAXIMUM_TEXTURE_SIZE)
            val newSizeY = clamp(height, minCacheSize, MAXIMUM_TEXTURE_SIZE)

            val loadNewBitmap: Boolean
            if (lastRequestedCacheSize[0] == 0
                    || lastRequestedCacheSize[1] == 0) {
                loadNewBitmap = true
            } else {
                // The raw request is compared with the last clamped request. For example, last
                // width 256 and new width 300 differ by 44, which is not above 128, so no new
                // render happens.
                loadNewBitmap = (Math.abs(width - lastRequestedCacheSize[0]) > CACHE_THRESHOLD ||
                        Math.abs(height - lastRequestedCacheSize[1]) > CACHE_THRESHOLD)
            }
            if (!loadNewBitmap) {
                // Nothing to render, so the loading flag is released here because the task that
                // would clear it does not run.
                isCacheLoading = false
            } else {
                lastRequestedCacheSize[0] = newSizeX
                lastRequestedCacheSize[1] = newSizeY
                neededCacheSize[0] = newSizeX
                neededCacheSize[1] = newSizeY

                // sync runs the task on the calling thread and waits for it; invoke leaves the
                // scheduling to ReplaceRunnable.
                if (sync) {
                    loadPictureCacheTask.run()
                } else {
                    loadPictureCacheTask.invoke()
                }
            }
        }
    }

    /**
     * Refuses setup until init has loaded the text. It clears cache bookkeeping so that
     * refreshTexture(true) in afterGlSetupDone renders at once.
     */
    override fun glSetup(): Boolean {
        if (!isInitialInfoLoaded) {
            return false
        }
        isCacheLoading = false

        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        return true
    }

    override fun afterGlSetupDone() {
        refreshTexture(true)
    }

    /**
     * @suppress
     */
    override fun onRebound() {
        // Forgets the last cache size, so the next preview draw, through requestCacheReloading,
        // renders the texture again.
        super.onRebound()
        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0

        render()
    }


    /**
     * @suppress
     */
    override fun onDrawLayer(requested: Requested) {
        // Preview draws sample the cached texture scaled onto the sprite quad. Other draws, and
        // any headless renderer, redraw the text straight into a texture sized to the requested
        // region. The mark collects the pooled objects and is recycled on every exit.
        val mark = RecyclerMark.obtain()
        val previewModus = requested.isPreviewMode && !isHeadlessRenderer
        val renderRegion = requested.region
        val toWHSR2 = obtainSpriteDestinationRect(requested.transformation).alsoRecyclable(mark)

        // In preview mode nothing is drawn until the cache texture was rendered once
        if (isInitialTextureRendered || !previewModus) {

            val toS0T0Fit = transformSettings.obtainFitRect(requested.transformation).alsoRecyclable(mark)

            val toCenter = obtainSpriteMatrix().alsoRecyclable(mark).apply {
                postConcat(requested.transformation)
            }
            if (previewModus) {
                // The quad takes the text box's shape at the sprite pose, and the texture spans
                // that same box. The reload request keeps the cache resolution close to the
                // current zoom.
                glLayerRect.setShape(toWHSR2, toCenter, renderRegion)
                glLayerRect.setBackgroundTexture(toWHSR2, toCenter, toS0T0Fit)
                requestCacheReloading.invoke()
            } else {
                // Refreshes the worker snapshot and uses it for both bounds and drawing, so the
                // mapping and the pixels come from the same layout.
                val safeScope = textDrawer.workerSafe.update()

                // For drawing we need no model-view matrix
                glLayerRect.setShape(renderRegion, null, renderRegion)
                // Instead we place the texture on the bitmap part that sample the rendered Text
                glLayerRect.setBackgroundTexture(renderRegion, null, toS0T0Fit)

                // Placeholder corners, overwritten by getEdges below.
                val source = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
                val destination = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

                val toWHSR = Transformation.obtainIn(mark)

                // Map the x and y direction to the source
                // Get the source
                val source2Unit = safeScope.obtainRealRectWithBounds().alsoRecyclable(mark)
                // Moves the text bounds to the origin, matching drawText's translate by the
                // negative left and top, so source corners match what is drawn.
                source2Unit.offset(-source2Unit.left, -source2Unit.top)
                source2Unit.getEdges(source)

                // Get the destination 01 space and get a matrix of it
                toWHSR2.getEdges(destination)

                // Scale the source 01 to the destination space and create a matrix out of it
                toWHSR.setToCordsMapping(source, destination)

                // Add the toPixelSpaceMatrix of the sprite to it
                toWHSR.postConcat(toCenter)
                // Go to relative renderRegion space
                toWHSR.postTranslate(-renderRegion.left, -renderRegion.top)

                // The text is drawn into the texture only when the region is more than one pixel
                // in width or height.
                if (renderRegion.width > 1f || renderRegion.height > 1f) {
                    glTexture.setSize(renderRegion.width.roundToInt(), renderRegion.height.roundToInt())
                    glTexture.lockCanvas()?.also {
                        try {
                            it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            it.setMatrix(toWHSR)
                            drawText(it, settings.stickerConfig, safeScope)
                        } finally {
                            glTexture.unlock()
                        }
                    } ?: run {
                        flagAsIncomplete()
                        mark.recycle()
                        return
                    }
                }
            }

            // Values for the outside-area shader uniforms, as fractions of the render region. For
            // example, region 1000 by 500 with a fit rect of 800 by 500 centered at 500,250 gives
            // progress 0.5, 0.5, aspect 2 and factors 0.8, 1.
            val xProgress = toS0T0Fit.centerX() / renderRegion.width
            val yProgress = toS0T0Fit.centerY() / renderRegion.height

            val xScale = renderRegion.width / renderRegion.height
            val xFactor = toS0T0Fit.width / renderRegion.width
            val yFactor = toS0T0Fit.height / renderRegion.height

            // When the texture upload fails, the frame is incomplete and isInitialTextureRendered
            // is cleared, so preview draws stay blank until the cache renders again.
            if (glTexture.updateTexture()) {
                glProgramSticker.setProgramConfig(glTexture.isExternalTexture())
                glLayerRect.enable(glProgramSticker)
                glProgramSticker.setUniformImage(glTexture)
                glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
                glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
                glProgramSticker.setUniformOutsideLineAspect(xScale)
                glProgramSticker.setUniformOutsideRangeRect(xProgress, yProgress, xFactor, yFactor)
                glLayerRect.draw()
                glLayerRect.disable()
            } else {
                flagAsIncomplete()
                isInitialTextureRendered = false
            }
        }
        mark.recycle()
    }

    /**
     * Only in edit mode. Every event refreshes the three vectors' transformations, because zoom or
     * pan can change during a gesture.
     */
    override fun onMotionEvent(event: TransformedMotionEvent) {
        val mark = RecyclerMark.obtain()
        if (settings.isInEditMode) {
            updateUIElements()

            startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            startAdjustWidth.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

            // Screen bounds of the sprite and the visible region feed the snapping helper on both
            // the checkpoint path and the move path.
            val spriteRectPureProjected = obtainSpriteScreenBounds().alsoRecyclable(mark)
            showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark)).also { region ->
                if (event.isCheckpoint) {
                    // The start pose is taken from settings at each checkpoint, so later moves are
                    // measured from the pose as it was then.
                    startPos.setRelativeSource(settings.spriteX, settings.spriteY,
                            settings.stickerWidth,
                            settings.stickerTextSize,
                            settings.stickerRotation)

                    val touchedElement: TouchableUIElement? = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                    // Dragging the adjust handle resizes the width around a fixed center. The
                    // handle's world position is converted to screen space, and the current width
                    // is stored as the reference for the drag.
                    if (touchedElement != null && touchedElement.id == AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
                        isMotionToAdjustBoundingBox = true
                        isMotionWithFixedCenterPoint = true
                        boundingBoxUIElement.obtainLocalToWorldTransformedVector().recycleWithResult {
                            it.setSource(touchedElement.worldX, touchedElement.worldY)
                            startAdjustWidth.setDestination(it.destinationPositionX, it.destinationPositionY)
                        }
                        startAdjustWidth.setRelativeSourceRadiusShortSide(settings.stickerWidth)
                    } else {
                        isMotionToAdjustBoundingBox = false
                        // Touching an edge element keeps the center fixed but transforms normally;
                        // touching anything else transforms freely.
                        isMotionWithFixedCenterPoint = touchedElement is EdgeUIElement
                    }

                    if (isMotionWithFixedCenterPoint) {
                        startFixedCenterPointX = startPos.destinationPositionX
                        startFixedCenterPointY = startPos.destinationPositionY
                        event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                    }
                    val distance = event.screenEvent.obtainTransformDifference().alsoRecyclable(mark).distance
                    // Maps the start pose into snap space, so that mapping back after each move
                    // lets the helper pull the position and rotation onto guides.
                    startPos.setDestination(
                            snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, region, spriteRectPureProjected),
                            snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, region, spriteRectPureProjected),
                            rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance))

                    snappingHelper.reset()
                } else {
                    if (event.isRelease) {
                        snappingHelper.reset()
                    } else {
                        if (isMotionWithFixedCenterPoint)
                            event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)

                        if (isMotionToAdjustBoundingBox) {
                            // The new width is the start width plus twice the distance moved
                            // across the handle direction, since both sides grow around the fixed
                            // center. For example, 200 plus 2 × 30 gives 260. The result is passed
                            // through butMin with maxWidth, one line height scaled from text
                            // space.
                            val diff = event.screenEvent.obtainTransformDifference()
                            val context = startAdjustWidth.destinationRadius + diff.orthogonalDistanceTo(startAdjustWidth.destinationPositionX, startAdjustWidth.destinationPositionY) * 2f
                            val maxWidth = textDrawer.lineHeight * startPos.sourceHeight / 1000f
                            formatPos.setDestinationRadius(context.butMin(maxWidth))
                            settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
                            // Recycled by hand, because this difference is not added to the mark.
                            diff.recycle()

                            // Re-layouts the drawer at the new width at once.
                            updateDrawerWidth()
                        } else {
                            // Each move restarts from the start pose and applies the difference,
                            // so the difference is taken relative to the checkpoint, not to the
                            // previous event.
                            formatPos.setDestination(
                                    startPos.destinationPositionX, startPos.destinationPositionY,
                                    startPos.destinationWidth, startPos.destinationHeight,
                                    startPos.destinationRotation)

                            event.screenEvent.obtainTransformDifference().alsoRecyclable(mark)
                                    .also { diff ->
                                        formatPos.setDestinationPositionOffset(diff.xDiff, diff.yDiff)

                                        formatPos.destinationWidth *= diff.scale
                                        formatPos.destinationHeight *= diff.scale

                                        // Rotation snapping is switched on only for multi-pointer
                                        // gestures or gestures with a fixed center.
                                        formatPos.destinationRotation =
                                                snappingHelper.mapRotationFromSnapSystem(formatPos.destinationRotation + diff.angleDiff, diff.distance,
                                                        event.pointerCount > 1 || isMotionWithFixedCenterPoint)
                                    }
                            formatPos.setDestinationPosition(
                                    snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX,
                                            region,
                                            spriteRectPureProjected),
                                    snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY,
                                            region,
                                            spriteRectPureProjected))

                            // After snapping, the center is clamped inside the visible region, so
                            // the text cannot be dragged off the image.
                            formatPos.setDestinationPosition(
                                    MathUtils.clamp(formatPos.destinationPositionX, region.left, region.right),
                                    MathUtils.clamp(formatPos.destinationPositionY, region.top, region.bottom)
                            )

                            settings.setPosition(
                                    formatPos.relativeSourcePositionX, formatPos.relativeSourcePositionY,
                                    formatPos.sourceRotation,
                                    formatPos.relativeSourceHeightShortSide, formatPos.relativeSourceWidthShortSide)

                            // Shifts startPos by the offset the snapping helper applied, so the
                            // next move starts from the snapped position.
                            if (snappingHelper.hasOffset()) {
                                startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                            }
                        }
                    }
                }
            }
            render()
        }
        mark.recycle()
    }

    @Deprecated("Use doRespondOnClick instead.", ReplaceWith("doRespondOnClick"))
    open fun isInBitmap(event: TransformedMotionEvent): Boolean = doRespondOnClick(event)

    /**
     * Hit test against the text box widened by 10 dp on each side, placed by the sprite matrix
     * followed by the screen transformation.
     */
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        val mark = RecyclerMark.obtain()

        val worldPos = obtainSpriteDestinationRect(imageToScreenUITransformation).apply {
            addMargin(uiDensity * 10)
        }.alsoRecyclable(mark)

        val inverseTransformationMatrix = obtainSpriteMatrix()
                .apply { postConcat(imageToScreenUITransformation) }.alsoRecyclable(mark)
        val isHit = event.isPositionHitting(0, worldPos, inverseTransformationMatrix)

        mark.recycle()
        return isHit
    }

    /**
     * @suppress
     */
    override fun isRelativeToCrop(): Boolean = false

    /**
     * Draws the text with its background.
     *
     * @param canvas
     * the Canvas to draw on
     * @param config
     * the configuration of the text to draw
     * @param workerSafe
     * the text state to draw
     */
    @Synchronized
    open fun drawText(
            canvas: Canvas,
            config: TextStickerConfig,
            workerSafe: TextInBoundsDrawer.WorkerSafe
    ) {
        // Both the cache task and onDrawLayer call this, so @Synchronized keeps their changes to
        // backgroundPaint and the worker paint apart. The canvas is moved so that the bounds'
        // top-left is at the origin, the background fills the bounds, and the text is drawn on
        // top.
        canvas.apply {
            val paint = workerSafe.paint

            backgroundPaint.color = config.backgroundColor
            val invalidate = workerSafe.obtainRealRectWithBounds()
            save()
            try {
                translate(-invalidate.left, -invalidate.top)

                drawRect(invalidate, backgroundPaint)

                // Emoji pass at a quarter of the resolution. For example, bounds of 800 by 200
                // give a 200 by 50 bitmap. It first draws with the flag true in white, then draws
                // with false using DST_OUT fill and stroke of width 8. The remainder is scaled
                // back over the bounds before the normal text pass.
                if (renderEmoji) {

                    val scale = 4f

                    val forEmoji = Bitmap.createBitmap(
                            (invalidate.width / scale).roundToInt(),
                            (invalidate.height / scale).roundToInt(),
                            Bitmap.Config.ARGB_8888
                    )

                    Canvas(forEmoji).also { emojiCanvas ->
                        emojiCanvas.save()
                        emojiCanvas.scale(1f / scale, 1f / scale)
                        emojiCanvas.translate(-invalidate.left, -invalidate.top)

                        paint.color = Color.WHITE
                        workerSafe.draw(emojiCanvas, true)
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                        paint.style = Paint.Style.FILL_AND_STROKE
                        paint.strokeWidth = scale * 2
                        workerSafe.draw(emojiCanvas, false)
                        paint.style = Paint.Style.FILL
                        // Style and xfermode are restored so the final text pass draws normally.
                        paint.xfermode = null

                        emojiCanvas.restore()
                    }

                    drawBitmap(forEmoji, null, invalidate, emojiImagePaint)
                }
                invalidate.recycle()
                // The color is set after the emoji pass, which had switched the paint to white.
                paint.color = config.color
                workerSafe.draw(this, false)
            } finally {
                restore()
            }
        }
    }

    /**
     * Events are dropped before setup. Config, bounding box and revert events rebuild the texture.
     * Edit mode, position, color filter and placement events only render again.
     */
    override fun onStateChangeEvent(event: String) {
        if (!isSetupDone())
            return

        when (event) {
            "TextLayerSettings.CONFIG" -> refreshTexture()

            "TextLayerSettings.EDIT_MODE",
            "TextLayerSettings.SpriteLayer.POSITION",
            "TextLayerSettings.SpriteLayer.COLOR_FILTER",
            "TextLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> render()

            "TextLayerSettings.BOUNDING_BOX" -> refreshTexture()

            "TextLayerSettings.STATE_REVERTED" -> refreshTexture()
        }
    }


    companion object {
        /**
         * @suppress
         */
        @Deprecated("It is highly recommended not to use this option because emoji are device specific, pixelated, and have a long render time.")
        @JvmField
        var ALLOW_SYSTEM_EMOJI = false

        /**
         * When true, a new text or font refits the box width in refreshTexture; otherwise the
         * stored width is kept.
         */
        @Suppress("unused")
        @JvmField
        var BOUNDING_BOX_WIDTH_AUTO_FIT = true

        /**
         * Used both as the smallest cache side and as the size change, in pixels, needed before
         * the cache is drawn again.
         */
        private const val CACHE_THRESHOLD = 128

        /**
         * Largest cache side in pixels; bigger requests are clamped to it.
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048


        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_RANGE_IN_DP = 10f

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_PADDING_TOP = 0.05F

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_PADDING_LEFT = 0.05F

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_PADDING_RIGHT = 0.05F

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_PADDING_BOTTOM = 0.05F

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_TO_VERTICAL_CENTER = true

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SNAP_TO_HORIZONTAL_CENTER = true

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)

        /**
         * @suppress
         */
        @JvmField
        @Suppress("unused")
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45

    }

    @Volatile
    internal var isCacheLoading = false

    /**
     * Set at the end of init. refreshTexture and glSetup do nothing until it is true.
     */
    private var isInitialInfoLoaded = false
    /**
     * True once the cache texture has been drawn at least once. It gates preview drawing, and a
     * failed texture update clears it.
     */
    internal var isInitialTextureRendered = false
    /**
     * Whether drawText runs the emoji pass. It is updated in init and whenever refreshTexture sees
     * new text.
     */
    private var renderEmoji = false

}
