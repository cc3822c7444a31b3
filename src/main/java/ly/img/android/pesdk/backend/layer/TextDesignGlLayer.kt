/*
 * Renders a text design as a sprite layer on the GL canvas and lets the user move, scale, rotate
 * and pad it by touch. Placement is stored in TextDesignLayerSettings as relative position, size
 * and rotation. obtainSpriteVector turns that into image or screen coordinates for UI drawing, hit
 * tests, snapping and the sprite matrix. LoadPictureCacheTask lays out the text and draws it into
 * a GlCanvasTexture, either on the calling thread or on a worker. The texture's pixel count
 * follows the design's on-screen area. onDrawLayer uploads that texture and draws it, plus a
 * coloured padding area when inverted. Volatile flags shared between the UI, GL and worker threads
 * record whether a load is running, whether layout must be redone and whether a texture exists.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.util.DisplayMetrics
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.ui.layer.ScaleBackgroundBoundingBoxUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Implementation of the Layer to draw text
 */
class TextDesignGlLayer(
    stateHandler: StateHandler,
    private val settings: TextDesignLayerSettings
) : AbstractSpriteLayer(stateHandler, settings), EventListenerInterface {

    /**
     * True from the moment a cache load starts until LoadPictureCacheTask.onPostExecute; while it
     * is set, loadBitmapCache starts no further load.
     */
    @Volatile
    private var isCacheLoading: Boolean = false
    /**
     * Stays false until renderTexture has run once. While false, onDrawLayer only flags the frame
     * incomplete instead of drawing. It is cleared again by onRebound and by a failed texture
     * upload.
     */
    @Volatile
    private var isInitialTextureRendered: Boolean = false
    /**
     * Set by refresh and consumed by renderTexture, which rebuilds the text layout only when this
     * is set or no layout exists yet.
     */
    @Volatile
    private var needLayouting: Boolean = false
    /**
     * Set by refresh(false) when a load is already running, so the layer counts as dirty.
     */
    @Volatile
    private var wantRefresh: Boolean = false

    /**
     * Carries the text texture: its shape is the sprite rect mapped by the sprite matrix.
     */
    private lateinit var glLayerRect: GlLayerRect
    /**
     * Carries the padded background rect that is filled with the design colour when the design is
     * inverted.
     */
    private lateinit var glInvertCutRect: GlLayerRect
    /**
     * Created at 1x1 in glSetup and resized by renderTexture to the computed cache size before
     * each draw into its canvas.
     */
    private lateinit var glTexture: GlCanvasTexture
    private lateinit var glProgramSticker: GlProgramStickerDraw
    /**
     * Fills only the padding area around the text when the design is inverted.
     */
    private lateinit var glProgramInvertCut: GlProgramTextDesignColorCut
    /**
     * Limits the inverted background fill to the fit rect.
     */
    private lateinit var glClearScissor: GlClearScissor

    /**
     * Unique per layer instance, so each layer gets its own task ID for its background render
     * task.
     */
    private val renderTaskID: String = "StickerRenderer" + System.identityHashCode(this)
    private var uiPaint: Paint = Paint()

    /**
     * Filled from the display metrics in init; loadBitmapCache caps the cache area at their
     * product.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * Pixel size of the last rendered texture, written by setSourceSize. It serves as the aspect
     * basis for every sprite rect below.
     */
    private var spriteWidth: Int = 0
    private var spriteHeight: Int = 0

    /**
     * Multiplies the requested cache area in renderTexture; at 1 the area is used unchanged.
     */
    private val memoryScaleDown: Float = 1f
    /**
     * Pixel area of the current or pending texture. -1 means none, which forces the next
     * loadBitmapCache call to render regardless of the size difference.
     */
    private var cachePixelSize: Long = -1
    /**
     * Area handed to LoadPictureCacheTask; renderTexture derives the texture size from it.
     */
    private var loadCachePixelSize: Long = -1
    /**
     * Upper cap on the cache area in loadBitmapCache; at Long.MAX_VALUE it never lowers the value.
     */
    private val maxCachePixelSize: Long = Long.MAX_VALUE

    /**
     * Image size in pixels, set by setImageRect; all relative coordinates are resolved against its
     * width and height.
     */
    private val imageRect = Rect()
    private var dm: DisplayMetrics = resources.displayMetrics

    /**
     * Gesture anchors reused across motion events. startPos holds the sprite placement at the
     * gesture checkpoint, formatPos the placement being computed, and startPadding the padding
     * thumb at the checkpoint.
     */
    private var startPos = TransformedVector()
    private var formatPos = TransformedVector()
    private var startPadding = TransformedVector()
    /**
     * Screen point that stays fixed while scaling or rotating from an edge thumb or the padding
     * thumb; it is reapplied to every move event of that gesture.
     */
    private var fixedCenterPointX = 0f
    private var fixedCenterPointY = 0f
    private var startMotionWithFixedCenterPoint = false
    /**
     * True for a gesture that started on the background-adjust thumb; such a gesture only changes
     * padding, never position.
     */
    private var isPaddingAdjustmentMotion = false
    private val loadPictureCacheTask = LoadPictureCacheTask()

    /**
     * The snapping options are read from the companion values once, when the layer is built, so
     * changing them later only affects layers built afterwards.
     */
    private val snappingHelper = SnappingHelper(
        snapRangeDP = SNAP_RANGE_IN_DP,
        snapPaddingLeft = SNAP_PADDING_LEFT,
        snapPaddingTop = SNAP_PADDING_TOP,
        snapPaddingRight = SNAP_PADDING_RIGHT,
        snapPaddingBottom = SNAP_PADDING_BOTTOM,
        snapToHorizontalCenter = SNAP_TO_HORIZONTAL_CENTER,
        snapToVerticalCenter = SNAP_TO_VERTICAL_CENTER,
        sortedRotationSnapPoint = SORTED_ROTATION_SNAP_POINTS,
        stateHandler = stateHandler
    )

    private val boundingBoxUIElement =
        ScaleBackgroundBoundingBoxUIElement(R.drawable.imgly_icon_text_design_padding_thumb)

    /**
     * Divides the relative padding to place the padding thumb nearer the text. setImageRect
     * recomputes it from the image proportions.
     */
    private var paddingThumbShorteningFactor: Float = 2f

    private val textDesignRenderer = TextDesignRenderer(stateHandler)
    private val transformSettings = settings.getSettingsModel(TransformSettings::class.java)

    /**
     * Tells the base layer that onDrawUI should be called for this layer.
     */
    init {
        setWillDrawUi(true)
    }

    /**
     * Runs on every setImageRect call. It reads the screen size, places the sprite only if the
     * settings have no position yet, and requests a redraw.
     */
    private fun init() {
        this.uiPaint.alpha = 255
        this.uiPaint.isFilterBitmap = true
        this.uiPaint.isAntiAlias = true

        this.screenWidth = this.dm.widthPixels
        this.screenHeight = this.dm.heightPixels

        if (!settings.hasInitialPosition())
            setInitialPosition()

        render()
    }

    override fun onActivated() {
        super.onActivated()
        render()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    override fun isRelativeToCrop(): Boolean = false

    /**
     * Set start position of text in the center of the visible image region
     */
    protected fun setInitialPosition() {
        // Each obtained object is chained to the previous one through alsoRecyclable, so the
        // single recycle() at the end releases all of them.
        val recycler = RecyclerMark.obtain()
        val vector = obtainSpriteVector(imageToScreenUITransformation)
            .also { recycler.last.alsoRecyclable = it; recycler.last = it }
        val imageRect = getShowState().obtainVisibleImageRegion()
            .also { recycler.last.alsoRecyclable = it; recycler.last = it }

        // The design is centred in the visible image region at 75% of its shorter side, with no
        // rotation. For example, a visible region of 1000x800 screen pixels gives a size of 600.
        vector.setDestination(
            imageRect.centerX(), imageRect.centerY(),
            min(imageRect.width(), imageRect.height()) * 0.75f, // sticker diameter at beginning
            0f
        )
        // Stored as values relative to the image, so the placement survives later changes of the
        // screen transformation.
        this.settings.setPosition(
            vector.relativeSourcePositionX,
            vector.relativeSourcePositionY,
            vector.sourceRotation,
            vector.relativeSourceRadiusShortSide
        )

        // A new design starts with the same horizontal flip state as the image.
        if (this.transformSettings.isHorizontalFlipped != this.settings.isHorizontalFlipped) {
            this.settings.flipHorizontal()
        }

        recycler.recycle()
    }

    /**
     * Keeps the design's flip state in step with the image after the image is flipped.
     */
    fun onFlipImage(transformSettings: TransformSettings) {
        if (transformSettings.isHorizontalFlipped != this.settings.isHorizontalFlipped) {
            this.settings.flipHorizontal()
        }
    }

    /**
     * Called from renderTexture on the thread that renders the texture. The rendered size becomes
     * the aspect basis for the sprite rects.
     */
    private fun setSourceSize(spriteWidth: Int, spriteHeight: Int) {
        this.spriteWidth = spriteWidth
        this.spriteHeight = spriteHeight

        val textAspect = textDesignRenderer.calculateAspect()
        // With a width constraint, a design taller than wide has its size divided by the aspect.
        // For example, aspect 0.5 turns a size of 0.3 into 0.6.
        if (this.settings.hasStickerConstraintWidth()) {
            if (textAspect < 1) {
                settings.setStickerSize(settings.stickerSize / textAspect)
            }
        }
        // Stores the aspect in the settings so it is saved together with the layer.
        this.settings.serializeAspect = textAspect.toDouble()
        render()
    }

    /**
     * Updates the size and position of the UI elements regarding the current settings
     */
    private fun updateUIElements() {
        // Rebuilt from the settings on every call, so the box always follows the current position,
        // even during a gesture.
        val vector = TransformedVector.obtain()
        vector.updateTransformation(
            imageToScreenUITransformation,
            imageRect.width(), imageRect.height()
        )
        vector.setRelativeSource(
            settings.spriteX,
            settings.spriteY,
            settings.stickerSize,
            settings.stickerRotation
        )

        boundingBoxUIElement.setWorldTransformation(imageToScreenUITransformation)

        boundingBoxUIElement.setPos(vector.sourcePositionX, vector.sourcePositionY)
        boundingBoxUIElement.setRotation(vector.sourceRotation)
        // The background thumbs, and therefore padding adjustment, are only offered when the
        // design is inverted and has a visible coloured background.
        boundingBoxUIElement.setEnableBackgroundAdjustThumbs(settings.isInverted)

        // Uses the same division by paddingThumbShorteningFactor as the padding gesture, so the
        // drawn thumb and the touch mapping line up.
        boundingBoxUIElement.setRelativeBackgroundSize(
            settings.padding.toFloat() /
                    paddingThumbShorteningFactor
        )

        // When inverted, the box is drawn in contrast to the design colour so it stays visible on
        // the filled background.
        if (settings.isInverted) {
            boundingBoxUIElement.makeContrastTo(settings.color)
        } else {
            boundingBoxUIElement.resetContrast()
        }

        // The box size comes from the unpadded sprite rect; the padding is shown only through the
        // relative background size.
        val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
        boundingBoxUIElement.setSize(rect.width(), rect.height())

        rect.recycle()
        vector.recycle()
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)

        // Guides and the bounding box are only drawn while the design is being edited.
        if (settings.isInEditMode) {

            // Draw snapping helper
            val recycler = RecyclerMark.obtain()
            // The guides get both the axis-aligned bounds (without rotation) and the rotated
            // bounds of the sprite on screen.
            val spriteBounds = obtainSpriteScreenBounds(false)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }
            val spriteVector = obtainSpriteVector(imageToScreenUITransformation)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }
            val rotatedSpriteBounds = obtainSpriteScreenBounds(true)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }
            snappingHelper.drawSnappingGuides(
                canvas,
                spriteVector,
                spriteBounds,
                rotatedSpriteBounds,
                getShowState().getVisibleImageRegion(
                    imageToScreenUITransformation,
                    MultiRect.obtainIn(recycler)
                )
            )
            recycler.recycle()

            // Update UI Elements
            updateUIElements()
            // Draw UI Elements
            boundingBoxUIElement.draw(canvas)
        }
    }

    /**
     * Calculates current position, rotation and size of sticker
     *
     * @see TransformedVector
     */
    protected fun obtainSpriteVector(
        transformation: Transformation?
    ): TransformedVector {
        // The vector is obtained from a pool, and the caller owns it and must recycle it. A null
        // transformation keeps the destination in image coordinates.
        val vector = TransformedVector.obtain()
        vector.updateTransformation(
            transformation,
            imageRect.width(),
            imageRect.height()
        )
        // Settings hold position as fractions of the image and size relative to its shorter side;
        // updateTransformation above supplies the image size needed to resolve them.
        vector.setRelativeSource(
            settings.spriteX,
            settings.spriteY,
            settings.stickerSize,
            settings.stickerRotation
        )
        return vector
    }

    /**
     * Calculates current bounds of content
     */
    protected fun obtainSpriteDestinationRect(
        transformation: Transformation
    ): MultiRect {
        val vector = obtainSpriteVector(transformation)
        // The rect keeps the spriteWidth:spriteHeight aspect at the vector's size in image space.
        // It is then moved so its centre sits at the origin, ready to be placed by a sprite
        // matrix.
        val rect = MultiRect.generateCenteredRect(
            spriteWidth,
            spriteHeight,
            vector.sourceRadius, vector.sourceRadius
        )
        // Centring on the origin lets the translate, flip and rotate steps of the sprite matrix
        // act about the design's own centre.
        rect.offset(-rect.centerX(), -rect.centerY())

        vector.recycle()
        return rect
    }

    /**
     * Calculates the current bounds of background (including padding)
     */
    protected fun obtainSpriteBackgroundDestinationRect(
        transformation: Transformation
    ): MultiRect {
        val vector = obtainSpriteVector(transformation)

        val rect = MultiRect.generateCenteredRect(
            spriteWidth,
            spriteHeight,
            vector.sourceRadius, vector.sourceRadius
        )
        rect.offset(-rect.centerX(), -rect.centerY())
        // Padding is relative to the sprite size. For example, padding 0.1 with a source radius of
        // 500 adds 50 pixels on every side.
        rect.addMargin((settings.padding * vector.sourceRadius).toFloat())

        vector.recycle()
        return rect
    }

    /**
     * Calculates current bounds of content on ui
     */
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        // Same centred rect as obtainSpriteDestinationRect, but sized by the destination radius,
        // that is in screen pixels.
        val rect = MultiRect.generateCenteredRect(
            spriteWidth,
            spriteHeight,
            vector.destinationRadius,
            vector.destinationRadius
        )
        rect.offset(-rect.centerX(), -rect.centerY())

        // The rect is moved to the sprite's screen centre, mirrored about that centre when
        // flipped, and rotated about it only if withRotation is set. Without rotation the result
        // is the axis-aligned box that snapping uses.
        val mat = Transformation.obtain()
        mat.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
        if (this.settings.isHorizontalFlipped) {
            mat.postScale(
                -1f,
                1f,
                vector.destinationPositionX,
                vector.destinationPositionY
            )
        }
        if (withRotation) {
            mat.postRotate(
                vector.destinationRotation,
                vector.destinationPositionX, vector.destinationPositionY
            )
        }
        mat.mapRect(rect)

        mat.recycle()
        vector.recycle()
        return rect
    }

    /**
     * Calculates and returns the current transformation matrix
     *
     * @return the current transformations
     * */
    protected fun obtainSpriteMatrix(): Transformation {
        // Built in image coordinates, so callers append their own transformation, as onDrawLayer
        // does with postConcat. The caller must recycle the returned matrix.
        val vector = obtainSpriteVector(null)

        val mat = Transformation.obtain()
        // The order translate, flip, rotate matches obtainSpriteScreenBounds, so texture drawing
        // and screen bounds agree.
        mat.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
        if (this.settings.isHorizontalFlipped) {
            mat.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
        }
        mat.postRotate(vector.sourceRotation, vector.sourcePositionX, vector.sourcePositionY)

        vector.recycle()
        return mat
    }

    /**
     * After a rebind the old texture counts as gone. Clearing the flags makes draws report
     * incomplete, and -1 forces the next cache load to run.
     */
    override fun onRebound() {
        super.onRebound()
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1
        render()
    }

    /**
     * Registers this layer for settings events, which reach it through onStateChangeEvent.
     */
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * A checkpoint starts or restarts a gesture by recording the start placement and the touched
     * thumb. A release only resets snapping. Every other event is applied as a change relative to
     * the checkpoint.
     */
    override fun onMotionEvent(event: TransformedMotionEvent) {
        val recycler = RecyclerMark.obtain()
        if (this.settings.isInEditMode) {
            // Update elements
            updateUIElements()

            // The transformations are refreshed on every event, so the anchors use the current
            // screen mapping even if the view moved since the checkpoint.
            this.startPos.updateTransformation(
                imageToScreenUITransformation,
                imageRect.width(), imageRect.height()
            )
            this.formatPos.updateTransformation(
                imageToScreenUITransformation,
                imageRect.width(), imageRect.height()
            )
            this.startPadding.updateTransformation(
                imageToScreenUITransformation,
                imageRect.width(), imageRect.height()
            )
            val spriteBounds = obtainSpriteScreenBounds()
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }
            val visibleBounds = getShowState().getVisibleImageRegion(
                imageToScreenUITransformation,
                MultiRect.obtainIn(recycler)
            )

            if (event.isCheckpoint) {
                this.startPos.setRelativeSource(
                    this.settings.spriteX,
                    this.settings.spriteY,
                    this.settings.stickerSize,
                    this.settings.stickerRotation
                )
                // The touched element decides the gesture type: the background-adjust thumb
                // changes padding, an edge thumb scales and rotates about the centre, and anything
                // else moves freely.
                val touchedElement = this.boundingBoxUIElement.getTouchedElement(
                    event.screenEvent
                        .getPosition(0)
                )
                if (touchedElement != null && touchedElement.id == ScaleBackgroundBoundingBoxUIElement.ELEMENT_ADJUST_BACKGROUND) {
                    isPaddingAdjustmentMotion = true
                    startMotionWithFixedCenterPoint = true
                    // The thumb's local position is turned into screen coordinates, so later moves
                    // can be measured as distances from where the thumb started.
                    this.boundingBoxUIElement.obtainLocalToWorldTransformedVector()
                        .also {
                            it.setSource(
                                touchedElement.worldX,
                                touchedElement.worldY
                            )
                            startPadding.setDestination(
                                it.destinationPositionX,
                                it.destinationPositionY
                            )
                        }
                        .recycle()
                    // Places the thumb at sprite radius plus padding divided by the factor. For
                    // example, with factor 2 a relative padding of 0.2 puts the thumb 0.1 beyond
                    // the sprite edge.
                    startPadding.relativeSourceRadiusShortSide =
                        this.settings.paddingRelativeToImageSmallerSide /
                                paddingThumbShorteningFactor
                    startPadding.destinationRadius += startPos.destinationRadius
                } else {
                    isPaddingAdjustmentMotion = false
                    startMotionWithFixedCenterPoint = (touchedElement is EdgeUIElement)
                }
                // Pinning the centre makes a one-finger drag on a thumb act as a scale and rotate
                // about the sprite's centre.
                if (startMotionWithFixedCenterPoint) {
                    this.fixedCenterPointX = this.startPos.destinationPositionX
                    this.fixedCenterPointY = this.startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(
                        this.fixedCenterPointX,
                        this.fixedCenterPointY
                    )
                }
                // The start position and rotation are turned into snap-system values once per
                // gesture, so later moves can be mapped back with snapping applied.
                event.screenEvent.obtainTransformDifference()
                    .also { recycler.last.alsoRecyclable = it; recycler.last = it }
                    .also {
                        this.startPos.setDestination(
                            snappingHelper.mapXToSnapSystem(
                                this.startPos.destinationPositionX,
                                visibleBounds,
                                spriteBounds
                            ),
                            snappingHelper.mapYToSnapSystem(
                                this.startPos.destinationPositionY,
                                visibleBounds,
                                spriteBounds
                            ),
                            rotation = snappingHelper.mapRotationToSnapSystem(this.startPos.destinationRotation, it.distance)
                        )
                    }
                // Each new gesture starts with no snap held from the previous one.
                snappingHelper.reset()
            } else if (event.isRelease) {
                snappingHelper.reset()
            } else {
                if (startMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(this.fixedCenterPointX, this.fixedCenterPointY)
                }
                // Padding gesture: the new thumb distance is the start distance plus the finger's
                // perpendicular movement. Subtracting the sprite radius gives the padding, which
                // is clamped at 0 so it cannot become negative.
                if (this.isPaddingAdjustmentMotion) {
                    val newEvent = event.screenEvent.obtainTransformDifference()
                    val newPadd = startPadding.destinationRadius + newEvent.orthogonalDistanceTo(
                        this.startPadding.destinationPositionX, this.startPadding.destinationPositionY
                    )
                    formatPos.destinationRadius = (newPadd - startPos.destinationRadius).butMin(0f)

                    // Converted back to relative padding by undoing the thumb factor used at the
                    // checkpoint.
                    this.settings.paddingRelativeToImageSmallerSide =
                        formatPos.relativeSourceRadiusShortSide * paddingThumbShorteningFactor

                    newEvent.recycle()
                } else {
                    // Each move starts again from the checkpoint placement, so differences are
                    // applied to the start rather than added up from event to event.
                    formatPos.setDestination(
                        this.startPos.destinationPositionX,
                        this.startPos.destinationPositionY,
                        this.startPos.destinationRadius,
                        this.startPos.destinationRotation
                    )
                    val transformDiff = event.screenEvent.obtainTransformDifference()
                        .also { recycler.last.alsoRecyclable = it; recycler.last = it }

                    formatPos.setDestinationPositionOffset(
                        transformDiff.xDiff,
                        transformDiff.yDiff
                    )

                    // Scale multiplies the start size. For example, a pinch with scale 1.5 on a
                    // 400-pixel radius gives 600.
                    formatPos.destinationRadius =
                        formatPos.destinationRadius * transformDiff.scale

                    // Rotation snapping behaves differently when the gesture can rotate, that is
                    // with two fingers or a pinned centre.
                    val isMultiTouchOrFixedCenter = event.pointerCount > 1 || startMotionWithFixedCenterPoint

                    formatPos.destinationRotation =
                        snappingHelper.mapRotationFromSnapSystem(
                            formatPos.destinationRotation + transformDiff.angleDiff,
                            transformDiff.distance,
                            isMultiTouchOrFixedCenter
                        )

                    formatPos.setDestinationPosition(
                        snappingHelper.mapXFromSnapSystem(
                            formatPos.destinationPositionX,
                            visibleBounds,
                            spriteBounds
                        ),
                        snappingHelper.mapYFromSnapSystem(
                            formatPos.destinationPositionY,
                            visibleBounds,
                            spriteBounds
                        )
                    )
                    // After snapping, the sprite centre is clamped into the visible image region,
                    // so the design cannot be dragged fully off the image.
                    formatPos.setDestinationPosition(
                        MathUtils.clamp(
                            formatPos.destinationPositionX,
                            visibleBounds.getLeft(),
                            visibleBounds.getRight()
                        ),
                        MathUtils.clamp(
                            formatPos.destinationPositionY,
                            visibleBounds.getTop(),
                            visibleBounds.getBottom()
                        )
                    )
                    // Written back in relative terms; the resulting POSITION event requests a
                    // redraw through onStateChangeEvent.
                    this.settings.setPosition(
                        formatPos.relativeSourcePositionX,
                        formatPos.relativeSourcePositionY,
                        formatPos.sourceRotation,
                        formatPos.relativeSourceRadiusShortSide
                    )

                    // When snapping moved the sprite, the same offset is added to the start
                    // position, so later moves continue from the snapped place.
                    if (snappingHelper.hasOffset()) {
                        startPos.setDestinationPositionOffset(
                            snappingHelper.appliedOffsetX,
                            snappingHelper.appliedOffsetY
                        )
                    }
                }
            }
        }
        // A redraw is requested after every event, including events outside edit mode.
        recycler.recycle()
        render()
    }

    /**
     * A click counts as hitting this layer when it falls inside the sprite's rect.
     */
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return isInBitmap(event)
    }

    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        // The rect is widened by 10 density-scaled pixels, so touches just outside the text still
        // select it.
        val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
        rect.addMargin(uiDensity * 10)
        val point = event.getPosition(0)
        // The touch point is mapped through the inverse sprite matrix into the sprite's local,
        // origin-centred space. There the rect test needs no rotation or flip.
        val mat = obtainSpriteMatrix().obtainInverted()
        mat.mapPoints(point)
        mat.recycle()
        val contains = rect.contains(point[0], point[1])

        rect.recycle()

        return contains
    }

    /**
     * Runs on the GL thread. It creates every GL object before the first synchronous texture
     * render, which loadBitmapCache needs because it skips loading until glTexture is initialized.
     */
    override fun glSetup(): Boolean {
        this.glLayerRect = GlLayerRect()
        this.glInvertCutRect = GlLayerRect()

        // Starts at 1x1; renderTexture sets the real size before drawing into it.
        this.glTexture = GlCanvasTexture(1, 1)
        this.glTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)

        this.glProgramSticker = GlProgramStickerDraw()
        // Dynamic input allows the texture's content and size to change between draws.
        this.glProgramSticker.setUseDynamicInput(true)

        this.glProgramInvertCut = GlProgramTextDesignColorCut()

        this.glClearScissor = GlClearScissor()

        // Forces a new layout and renders the first texture on this thread. The result is false if
        // a load was already running or the image rect is still empty.
        return refresh(true)
    }

    override fun onDrawLayer(requested: Requested) {
        val recycler = RecyclerMark.obtain()

        // Until a texture exists, the frame is reported incomplete so the caller draws it again
        // later.
        if (!isInitialTextureRendered) {
            flagAsIncomplete()
        } else {
            val spriteMat = obtainSpriteMatrix()
            // Sprite placement in image space followed by the requested transformation gives the
            // on-screen mapping.
            spriteMat.postConcat(requested.transformation)
            val layerRect = requested.region

            // Get the rect in which this layer can draw
            val fitRect = transformSettings.obtainFitRect(requested.transformation)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }

            // Rect of the text design, shrunk by one pixel, used as cut out
            val spriteRectWithoutPadding = obtainSpriteDestinationRect(requested.transformation)
                .addMargin(-1F)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }

            // Rect of the text design including the padding
            val spriteBackgroundRectWithPadding = obtainSpriteBackgroundDestinationRect(requested.transformation)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }

            val spriteRect = obtainSpriteDestinationRect(requested.transformation)
                .also { recycler.last.alsoRecyclable = it; recycler.last = it }

            // The shape is clipped to the requested region, and the background coordinates are
            // measured against the fit rect.
            this.glLayerRect.setShape(spriteRect, spriteMat, requested.region)
            this.glLayerRect.setBackgroundTexture(spriteRect, spriteMat, fitRect)

            // The padded rect takes the cut-out rect as its background, so the colour program can
            // treat the inside of the text rect differently from the padding.
            this.glInvertCutRect.setShape(spriteBackgroundRectWithPadding, spriteMat, requested.region)
            this.glInvertCutRect.setBackgroundTexture(
                spriteBackgroundRectWithPadding,
                null,
                spriteRectWithoutPadding
            )

            // Range to take on the texture coordinates
            // Sort out what is outside of <0-1> and will be discard in the shader
            val tx = fitRect.centerX() / layerRect.width()
            // All four values are fractions of the requested region. For example, a region of
            // 1000x500 with a fit rect of 800x400 centred at 500,250 gives 0.5, 0.5, 0.8, 0.8, and
            // an aspect of 2.
            val ty = fitRect.centerY() / layerRect.height()
            val txw = fitRect.width() / layerRect.width()
            val tyh = fitRect.height() / layerRect.height()
            val aspect = layerRect.width() / layerRect.height()

            // Inverted designs first fill the padded background in the design colour. The scissor
            // keeps that fill inside the fit rect, and the text texture is drawn on top
            // afterwards.
            if (this.settings.isInverted) {
                this.glClearScissor.set(fitRect, layerRect).enable()

                val color = this.settings.color
                glInvertCutRect.enable(glProgramInvertCut)
                // Colour channels are passed as 0..1 floats. For example, a red channel of 0x80
                // becomes 128/255, about 0.502.
                glProgramInvertCut.setUniformBackground_color(
                    Color.red(color).toFloat() / 0xff,
                    Color.green(color).toFloat() / 0xff,
                    Color.blue(color).toFloat() / 0xff,
                    Color.alpha(color).toFloat() / 0xff
                )
                glInvertCutRect.draw()
                glInvertCutRect.disable()

                this.glClearScissor.disable()
            }

            // Outside preview mode, such as for export, the cache is reloaded on this thread at
            // the design's size under the requested transformation before the texture upload.
            if (!requested.isPreviewMode)
                obtainSpriteDestinationRect(requested.transformation)
                    .also { loadBitmapCache((it.width() * it.height()).roundToLong(), true) }
                    .recycle()

            // A failed upload clears isInitialTextureRendered, so the layer keeps reporting
            // incomplete until a new texture has been rendered.
            if (!this.glTexture.updateTexture()) {
                flagAsIncomplete()
                isInitialTextureRendered = false
            } else {
                this.glLayerRect.enable(glProgramSticker)
                this.glProgramSticker.setUniformImage(this.glTexture)
                this.glProgramSticker.setAndroidColorMatrix(this.settings.colorMatrix)
                // The sticker program also receives the fit-rect range, aspect and outside-line
                // colour.
                this.glProgramSticker.setUniformOutsideLineColor(
                    OUTSIDE_COLOR_RGBA
                )
                this.glProgramSticker.setUniformOutsideLineAspect(
                    aspect
                )
                this.glProgramSticker.setUniformOutsideRangeRect(tx, ty, txw, tyh)

                this.glLayerRect.draw()
                this.glLayerRect.disable()
            }
        }
        recycler.recycle()

        // In preview mode, a cache reload sized to the on-screen background rect runs after
        // drawing. It runs on the worker thread, so drawing is not blocked.
        if (requested.isPreviewMode)
            this.loadBitmapCache()
    }

    override fun setImageRect(imageRect: Rect) {
        this.imageRect.set(imageRect)
        // Computed with integer division before the conversion to Float, so the fraction is
        // dropped. For example, 4000x3000 gives 8000/3000 = 2, and 3000x1000 gives 6.
        this.paddingThumbShorteningFactor =
            (kotlin.math.max(this.imageRect.width(), this.imageRect.height()) * 2 /
                kotlin.math.min(this.imageRect.width(), this.imageRect.height())).toFloat()
        this.init()
    }

    /**
     * Measures the padded background rect on screen and passes its area to the sized overload. It
     * returns false, without loading, while a load runs or while the image rect is empty.
     */
    protected fun loadBitmapCache(sync: Boolean = false): Boolean {
        if (!isCacheLoading && imageRect.width() > 0 && imageRect.height() > 0) {
            obtainSpriteBackgroundDestinationRect(
                imageToScreenUITransformation
            )
                .also { loadBitmapCache((it.width() * it.height()).roundToLong(), sync) }
                .recycle()
            return true
        }
        return false
    }

    /**
     * The area is clamped to at least CACHE_THRESHOLD and at most the screen's pixel count. For
     * example, 5000 becomes 16384, and with a 1080x1920 screen anything above 2073600 becomes
     * 2073600.
     */
    protected fun loadBitmapCache(
        drawArea: Long /*Pixel*/,
        sync: Boolean = false
    ) {
        var drawAreaFitScreen = drawArea
        if (drawAreaFitScreen < CACHE_THRESHOLD) {
            drawAreaFitScreen = CACHE_THRESHOLD.toLong()
        }
        if (drawAreaFitScreen > screenHeight * screenWidth) {
            drawAreaFitScreen = (screenHeight * screenWidth).toLong()
        }

        val drawAreaFitMax = if (drawAreaFitScreen > maxCachePixelSize) {
            maxCachePixelSize
        } else {
            drawAreaFitScreen
        }

        // Nothing starts while a load is running or before glSetup has created the texture.
        if (!isCacheLoading && this::glTexture.isInitialized) {
            // Minimal change of the area needed to render the texture again
            val currentTextureArea = (glTexture.textureWidth + 2) * (glTexture.textureHeight + 2)
            val pixelAreaDifference = currentTextureArea - glTexture.textureWidth * glTexture.textureHeight
            val quarterArea = if (pixelAreaDifference < CACHE_THRESHOLD) CACHE_THRESHOLD else pixelAreaDifference

            // A cached texture is kept unless the new area differs by at least the threshold;
            // refresh sets cachePixelSize to -1 to skip this check.
            if (cachePixelSize >= 0) {
                // Check if change is big enough to be considered.
                if (kotlin.math.abs(drawAreaFitMax - cachePixelSize) < quarterArea) {
                    return
                }
            }

            // The flag and target size are set before the task starts, so the task reads the new
            // size and overlapping calls return early.
            isCacheLoading = true
            loadCachePixelSize = drawAreaFitMax
            cachePixelSize = loadCachePixelSize

            // With sync set, the task runs on the current thread; otherwise invoke hands it to the
            // worker named by renderTaskID.
            if (sync)
                loadPictureCacheTask.run()
            else
                loadPictureCacheTask.invoke()
        }
    }

    /**
     * Draws the whole design with its top-left at fullRange and scaled to fullRange's width.
     */
    fun drawStickerSlice(canvas: Canvas, region: RectF, fullRange: RectF) {
        canvas.save()
        canvas.translate(fullRange.left, fullRange.top)
        this.textDesignRenderer.drawToCanvas(canvas, fullRange.width(), settings.color, settings.isInverted)
        canvas.restore()
    }

    override fun onStateChangeEvent(event: String) {
        // Events that change the text image itself (text, colour, seed, inversion, config, revert)
        // re-render the texture through refresh. Events that only change placement, padding,
        // filters or edit mode just redraw with the existing texture.
        when (event) {
            "TextDesignLayerSettings.TEXT" -> {
                // Text has been changed. We need a new layout.
                refresh()
            }
            "TextDesignLayerSettings.COLOR",
            "TextDesignLayerSettings.SEED",
            "TextDesignLayerSettings.INVERT",
            "TextDesignLayerSettings.CONFIG" -> {
                refresh()
            }
            "TextDesignLayerSettings.PADDING" -> {
                render()
            }
            "TextDesignLayerSettings.SpriteLayer.COLOR_FILTER" -> {
                render()
            }
            "TextDesignLayerSettings.EDIT_MODE" -> {
                render()
            }
            "TextDesignLayerSettings.SpriteLayer.POSITION" -> {
                render()
            }
            "TextDesignLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> {
                render()
            }
            "TextDesignLayerSettings.STATE_REVERTED" -> {
                // A revert can change both content and placement, so it re-renders the texture and
                // also redraws.
                refresh()
                render()
            }
        }
    }

    /**
     * Refresh texture size and layout.
     *
     * @param sync if false while a cache load is running, the layer is only marked for refresh.
     */
    protected fun refresh(sync: Boolean = true): Boolean {
        // Only refresh(false) during a running load takes the deferred branch; refresh(true), and
        // the default call, always force a new layout and load.
        if (isCacheLoading && !sync) {
            wantRefresh = true
            // Mark as dirty
            return false
        } else {
            needLayouting = true
            // set cache pixel size to -1 to force render anyway
            cachePixelSize = -1
            return loadBitmapCache(true)
        }
    }

    /**
     * Renders the text into glTexture at the size in loadCachePixelSize. It runs either directly
     * through run() or through invoke() on a ThreadUtils worker keyed by renderTaskID.
     */
    private inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        private lateinit var textDesign: TextDesign
        private lateinit var text: String
        private val lock = ReentrantLock()

        /**
         * Text and config are read under the lock at the start, so one run draws one consistent
         * snapshot. Exceptions are printed, and onPostExecute still runs in finally, so
         * isCacheLoading is always cleared.
         */
        @Synchronized
        override fun run() {
            lock.lock()
            try {
                text = settings.text
                textDesign = settings.stickerConfig
                renderTexture()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                onPostExecute()
                lock.unlock()
            }
        }

        private fun renderTexture() {
            // Target area in pixels. With memoryScaleDown at 1 it equals loadCachePixelSize.
            val area = round(loadCachePixelSize * memoryScaleDown).toDouble()

            // Layout is expensive, so it is redone only when refresh asked for it or when none
            // exists yet. Resizing alone reuses the current layout.
            if (needLayouting || !textDesignRenderer.hasLayout) {
                textDesignRenderer.createLayout(textDesign, text, settings.seed)
                needLayouting = false
            }

            val aspect = textDesignRenderer.calculateAspect()
            // Width and height are chosen so that width × height ≈ area at the design's aspect.
            // For example, area 2073600 at aspect 2 gives width 2036 and height 1018.
            var width = sqrt(area * aspect).roundToInt().butMin(1)
            var height = (width / aspect).roundToInt()

            // Sides above MAXIMUM_TEXTURE_SIZE are clamped while keeping the aspect. For example,
            // area 2073600 at aspect 4 gives 2880 wide, clamped to 2048x512; at aspect 0.25 the
            // height of 2880 is clamped to 512x2048.
            if (width > MAXIMUM_TEXTURE_SIZE) {
                width = MAXIMUM_TEXTURE_SIZE
                height = (width / aspect).roundToInt()
            }
            if (height > MAXIMUM_TEXTURE_SIZE) {
                width = (MAXIMUM_TEXTURE_SIZE * aspect).roundToInt()
                height = MAXIMUM_TEXTURE_SIZE
            }
            // A zero side, which is possible after rounding at extreme aspects, leaves the texture
            // unchanged and flags the frame incomplete.
            if (width < 1 || height < 1) {
                flagAsIncomplete()
                return
            }

            var failed = false
            glTexture.setSize(width, height)
            // Drawing happens only while the texture canvas is locked; the unlock in finally runs
            // even if drawing throws. A null canvas counts as a failure.
            glTexture.lockCanvas()?.let { canvas ->
                try {
                    // The canvas is cleared to transparent first, so nothing from the previous
                    // render remains, which matters because the texture may be reused at the same
                    // size.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    // The sprite size is updated from the new texture size before drawing, so
                    // later sprite rects use the new aspect.
                    setSourceSize(width, height)
                    textDesignRenderer.drawToCanvas(canvas, width.toFloat(), settings.color, settings.isInverted)
                } finally {
                    glTexture.unlock()
                }
            } ?: run {
                failed = true
            }

            if (failed) {
                flagAsIncomplete()
            }
            isInitialTextureRendered = true
        }

        /**
         * Clears the loading flag and requests a redraw, so onDrawLayer uploads the new texture.
         */
        internal fun onPostExecute() {
            isCacheLoading = false
            render()
        }
    }

    companion object {
        /**
         * Smallest cache area, 16384 pixels. It also serves as the minimum size difference that
         * triggers a new render.
         */
        private const val CACHE_THRESHOLD: Int = 128 * 128
        /**
         * Upper limit on either texture side, applied in renderTexture.
         */
        private const val MAXIMUM_TEXTURE_SIZE: Int = 2048

        /**
         * Passed to the sticker program as the outside-line colour: dark grey, fully opaque.
         */
        @JvmField
        var OUTSIDE_COLOR_RGBA = floatArrayOf(
            0x18 / 255f,
            0x18 / 255f,
            0x18 / 255f,
            1f
        )
        @JvmField
        var PADDING_THUMB_OFFSET_IN_DP = 5f
        /**
         * These snapping values are read only when a layer's SnappingHelper is built, so changes
         * apply to layers created afterwards.
         */
        @JvmField
        var SNAP_RANGE_IN_DP: Float = 10f

        @JvmStatic
        var SNAP_PADDING_TOP: Float = 0.05f
        @JvmStatic
        var SNAP_PADDING_LEFT: Float = 0.05f
        @JvmStatic
        var SNAP_PADDING_RIGHT: Float = 0.05f
        @JvmStatic
        var SNAP_PADDING_BOTTOM: Float = 0.05f

        @JvmStatic
        var SNAP_TO_VERTICAL_CENTER: Boolean = true
        @JvmStatic
        var SNAP_TO_HORIZONTAL_CENTER: Boolean = true

        /**
         * Rotation snap angles in degrees, sorted ascending and including both 0 and 360.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)
        @JvmStatic
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(
            0f, 45f, 90f,
            135f, 180f, 225f,
            270f, 315f, 360f
        )

        /**
         * Starts at 45° steps; assigning SORTED_ROTATION_SNAP_POINTS_90 before a layer is built
         * gives it 90° steps.
         */
        @JvmStatic
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }
}
