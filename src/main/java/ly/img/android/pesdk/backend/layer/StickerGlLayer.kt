/*
 * Renders an image sticker as an OpenGL layer and lets the user move, scale, rotate and flip it by
 * touch. A background LoadPictureCacheTask draws the sticker source into a GlCanvasTexture sized
 * to the on-screen or output pixel area, and internalLoadBitmapCache decides when that texture
 * differs enough to be reloaded. The flags isCacheLoading, cachePixelSize,
 * isInitialTextureRendered and wantRefresh are shared between that task, the main thread and the
 * GL thread, and onDrawLayer draws nothing until a first texture has been rendered. Touch handling
 * turns screen gestures into relative positions in ImageStickerLayerSettings through
 * TransformedVector and SnappingHelper, while settings events trigger either a redraw or a texture
 * reload.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.AsyncTextureInterface
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport.NO
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport.UNKNOWN
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport.YES
import ly.img.android.pesdk.backend.bgremoval.StickerSegmentationHelper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMaskStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector

/**
 * The layer registers itself as a settings callback while attached to the UI, so
 * onStateChangeEvent receives the settings' event names.
 */
open class StickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) :
  AbstractSpriteLayer(
    stateHandler,
    settings
  ), EventListenerInterface {
  override fun isRelativeToCrop() = false

  /**
   * Pixel size of the sticker source as reported by its source; used to give the sprite rectangles
   * their aspect ratio.
   */
  protected open var spriteWidth = 0
  protected open var spriteHeight = 0
  protected val settings: ImageStickerLayerSettings = settings

  /**
   * Set by refresh when a load is already running and consumed by setImageDimensionTask on the
   * main thread, so it is read and written from different threads.
   */
  @Volatile
  protected var wantRefresh = false
  /**
   * identityHashCode gives each layer instance its own task ID for its cache loading runnable.
   */
  protected open val renderTaskID = "StickerRenderer${System.identityHashCode(this)}"

  /**
   * Gesture state kept between motion events: startPos holds the sprite as it was at the last
   * checkpoint, and formatPos is rebuilt from it on every move.
   */
  protected var startPos = TransformedVector()
  protected var formatPos = TransformedVector()
  /**
   * True while a gesture that began on an edge handle is running; the gesture center is then
   * pinned to the sprite center stored in the two fields below.
   */
  protected var startMotionWithFixedCenterPoint = false
  protected var fixedCenterPointX = 0f
  protected var fixedCenterPointY = 0f
  /**
   * Stores the source dimensions and the aspect written to settings, then requests a redraw; a
   * 400x200 source gives a serialized aspect of 2.0.
   */
  protected fun setSourceSize(sourceWidth: Int, sourceHeight: Int) {
    spriteWidth = sourceWidth
    spriteHeight = sourceHeight
    settings.serializeAspect = sourceWidth.toDouble() / sourceHeight
    render()
  }

  /**
   * Created in glSetup, so code that may run before it checks isInitialized first.
   */
  protected open lateinit var glTexture: GlTexture
  /**
   * Holds the background removal mask; starts as a placeholder bitmap until segmentation delivers
   * a real one.
   */
  private lateinit var maskTexture: GlImageTexture
  /**
   * True when the current sticker config is temporary and a mask must still be computed; cleared
   * once a mask bitmap has been handed to the segmentation helper.
   */
  private var segmentationNeedUpdate = false
  protected var isCacheLoading = false
  protected var isInitialTextureRendered = false
  /**
   * Pixel area of the texture currently loaded or being loaded; -1 forces the next load regardless
   * of size difference.
   */
  protected var cachePixelSize = -1L
  protected var loadCachePixelSize = -1L
  /**
   * Upper bound for cache sizes; set from the source in generateTexture and unbounded until then.
   */
  protected var maxCachePixelSize = Long.MAX_VALUE
  protected val imageRect = Rect()

  protected open val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable = LoadPictureCacheTask()

  /**
   * Runs on a worker thread and rasterizes the sticker source into the layer's GlCanvasTexture at
   * roughly loadCachePixelSize pixels.
   */
  protected inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
    private val lock = ReentrantLock()
    private var imageConfig: ImageStickerAsset? = null


    private val paint = Paint().apply {
      isAntiAlias = false
      isFilterBitmap = true

    }

    // Both the monitor and the lock serialize runs, so one texture upload finishes before another
    // starts; imageConfig is snapshotted from settings at the start of each run.
    @Synchronized
    override fun run() {
      lock.withLock {
        imageConfig = settings.stickerConfig
        generateTexture()
        onPostExecute()
      }
    }

    // Clears the loading flag before posting setImageDimensionTask, so a refresh deferred through
    // wantRefresh can start a new load from there.
    internal fun onPostExecute() {
      isCacheLoading = false
      ThreadUtils.postToMainThread(setImageDimensionTask)
      render()
    }

    // Returns the short side divided by MASK_SIZE_IN_PIXEL, passed through butMin with 1; a
    // 1024x2048 source gives 4, so the mask bitmap is requested at 256x512.
    private fun calculateMaskSampleSize(sizeWidth: Float, sizeHeight: Float): Float {
      val ar = sizeWidth / sizeHeight
      return butMin(if (ar < 1f) sizeWidth / MASK_SIZE_IN_PIXEL else sizeHeight / MASK_SIZE_IN_PIXEL, 1f)
    }

    @Synchronized
    internal fun generateTexture() {
      // Silently does nothing if the texture is not a canvas texture, since only that type can be
      // drawn into with a Canvas.
      val glTexture = this@StickerGlLayer.glTexture as? GlCanvasTexture ?: return
      val loadSize = butMin(loadCachePixelSize, CACHE_THRESHOLD)

      val config = imageConfig
      // Without a config the layer reports an incomplete frame instead of drawing stale content.
      if (config == null) {
        flagAsIncomplete()
        return
      }

      val stickerSource = config.stickerSource
      stickerSource.context = stateHandler.context
      val size = stickerSource.size
      val (sourceWidth, sourceHeight) = intArrayOf(size.width, size.height)
      // setSourceSize also triggers render, so the layer redraws with the new aspect even before
      // the texture upload below completes.
      setSourceSize(sourceWidth, sourceHeight)


      // Raster sources are limited to their own pixel count, vector sources can be rendered at any size.
      maxCachePixelSize = if (stickerSource.isVector) {
        // A 300x200 raster source allows at most 60000 pixels.
        Long.MAX_VALUE
      } else {
        ceil((sourceWidth * sourceHeight).toDouble()).toLong()
      }

      // Width and height are derived so their product is about loadSize while keeping the source
      // aspect: loadSize 16384 with aspect 4 gives sqrt(65536)=256 by sqrt(4096)=64; each side
      // goes through butMax with 2048.
      val textureAspect = sourceWidth.toDouble() / sourceHeight
      val textureWidth = butMax(sqrt(loadSize * textureAspect).toInt(), 2048)
      val textureHeight = butMax(sqrt(loadSize / textureAspect).toInt(), 2048)
      val bitmap = stickerSource.getBitmap(textureWidth, textureHeight, true)

      if (bitmap == null) {
        flagAsIncomplete()
        return
      }

      // The mask is computed from a separately sized, smaller bitmap so segmentation cost does not
      // depend on the cache size.
      if (segmentationNeedUpdate) {
        val sampleSize = calculateMaskSampleSize(size.width.toFloat(), size.height.toFloat())
        stickerSource.getBitmap((size.width / sampleSize).toInt(), (size.height / sampleSize).toInt(), true)?.let { maskBitmap ->
          segmentationNeedUpdate = false
          // The helper is told to run asynchronously only when this is not a headless renderer.
          segmentationHelper.lazyProcessFromBitmap(!isHeadlessRenderer) { maskBitmap }
        }
      }

      var isSuccess = false
      // The texture is resized before locking so the canvas matches the requested dimensions.
      glTexture.setSize(textureWidth, textureHeight)
      val canvas = glTexture.lockCanvas()
      if (canvas != null) {
        try {
          // Clearing with PorterDuff CLEAR removes the previous content so transparent sticker
          // areas do not keep old pixels.
          canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
          val multiRect = MultiRect.obtain(0, 0, textureWidth, textureHeight)
          canvas.drawBitmap(bitmap, null, multiRect, paint)
          multiRect.recycle()
          bitmap.recycle()
        } finally {
          // Unlocking in finally keeps the texture usable even if drawing throws.
          glTexture.unlock()
        }
        isSuccess = true
      }
      if (!isSuccess) {
        flagAsIncomplete()
      }
      // Only a successful draw marks the texture as usable; onDrawLayer checks this flag before
      // drawing.
      isInitialTextureRendered = isSuccess
    }
  }


  protected lateinit var glProgramSticker: GlProgramMaskStickerDraw

  override fun onWorldTransformationChanged(showState: EditorShowState) {
    super.onWorldTransformationChanged(showState)
  }

  /**
   * After a rebind the GL texture content is not relied on, so the cache state is reset and the
   * next render reloads it.
   */
  override fun onRebound() {
    super.onRebound()

    isInitialTextureRendered = false
    isCacheLoading = false
    cachePixelSize = -1

    render()
  }

  // region =============================================================================== UI ==
  private val segmentationHelper = StickerSegmentationHelper().apply {
    // Callback from segmentation: when the mask has transparent pixels it is uploaded to
    // maskTexture and the state becomes YES, otherwise NO; the helper is released in both cases.
    setOnSegmentationDone { bitmap, hasTransparentPixel ->
      settings.backgroundRemovalState = if (hasTransparentPixel) {
        maskTexture.setBitmapFromWorker(bitmap)
        YES
      } else NO
      release()
    }
  }
  /**
   * Posted after every texture load; places the sticker if needed and then runs a refresh that was
   * deferred while the load was in progress.
   */
  protected val setImageDimensionTask = object : ThreadUtils.MainThreadRunnable() {
    override fun run() {
      setImageDimensions()
      if (wantRefresh) {
        wantRefresh = false
        refresh()
      }
    }
  }

  /**
   * Requests an async reload sized to the current preview and keeps posting itself until the first
   * texture has been rendered.
   */
  protected val invalidateCache = object : ThreadUtils.MainThreadRunnable() {
    override fun run() {
      loadBitmapCacheAsync()
      if (!isInitialTextureRendered) {
        ThreadUtils.postToMainThread(this)
        render()
      }
    }
  }

  /**
   * Only acts once the image rect is known and a texture exists, because placement needs both the
   * sprite aspect and the image size.
   */
  protected fun setImageDimensions() {
    if (imageRect.width() != 0 && isInitialTextureRendered) {
      // First placement: centered in the visible image region with radius set to 75% of its
      // shorter side and no rotation; a 1000x800 visible region gives a radius of 600.
      if (!settings.hasInitialPosition()) {
        val spriteVector = obtainSpriteVector(imageToScreenUITransformation)

        val multiRect = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtain())
        spriteVector.setDestination(multiRect.centerX(), multiRect.centerY(),
            minOf(multiRect.width(), multiRect.height()) * 0.75f,
            0f)
        multiRect.recycle()

        // Positions are stored relative to the image, so they stay valid when the image is shown
        // at another scale.
        settings.setPosition(spriteVector.relativeSourcePositionX, spriteVector.relativeSourcePositionY, spriteVector.sourceRotation, spriteVector.relativeSourceRadiusShortSide)
        spriteVector.recycle()

        val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)
        // When the image is horizontally flipped, the sticker is flipped horizontally too.
        if (transformSettings.isHorizontalFlipped) {
          settings.flipHorizontal()
        }
      }
      render()
    }
  }

  protected val boundingBoxUIElement = BoundingBoxUIElement()

  /**
   * Syncs the bounding box with the sprite's current screen position, rotation and size; called
   * before drawing it and before hit testing touches against it.
   */
  protected fun updateUIElements() {
    val spriteVector = TransformedVector.obtain()
    spriteVector.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
    spriteVector.setRelativeSource(settings.spriteX, settings.spriteY, settings.getStickerSize(), settings.stickerRotation)

    boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
    boundingBoxUIElement.setPos(spriteVector.sourcePositionX, spriteVector.sourcePositionY)
    boundingBoxUIElement.rotation = spriteVector.sourceRotation

    val rectF = obtainSpriteDestinationRect(imageToScreenUITransformation)
    boundingBoxUIElement.setSize(rectF.width(), rectF.height())
    rectF.recycle()
    spriteVector.recycle()
  }

  /**
   * Snapping guides and the bounding box are drawn only while the sticker is in edit mode; all
   * temporary rects and vectors are returned through the RecyclerMark.
   */
  override fun onDrawUI(canvas: Canvas) {
    super.onDrawUI(canvas)
    if (settings.isInEditMode) {
      RecyclerMark.obtain().use { recyclerMark ->
        val spriteRect = obtainSpriteScreenBounds(false).useIn(recyclerMark)
        val sprite = obtainSpriteVector(imageToScreenUITransformation).useIn(recyclerMark)
        val spriteBounds = obtainSpriteScreenBounds(true).useIn(recyclerMark)
        val viewPort = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(recyclerMark))

        snappingHelper.drawSnappingGuides(canvas, sprite, spriteRect, spriteBounds, viewPort)
      }

      updateUIElements()
      boundingBoxUIElement.draw(canvas)


    }
  }

  /**
   * Returns a pooled vector that the caller must recycle; it maps the settings' relative sprite
   * position into the space given by the transformation.
   */
  protected fun obtainSpriteVector(imageToScreenTransformation: Transformation?): TransformedVector = TransformedVector.obtain().apply {
    updateTransformation(imageToScreenTransformation, imageRect.width(), imageRect.height())
    setRelativeSource(settings.spriteX, settings.spriteY, settings.getStickerSize(), settings.rotation)
  }

  /**
   * Builds a rect with the sprite's aspect fitted to the source radius and centered on the origin,
   * so it is in sprite-local coordinates to be combined with obtainSpriteMatrix.
   */
  protected fun obtainSpriteDestinationRect(scaleTransformation: Transformation) = obtainSpriteVector(scaleTransformation).use {
    MultiRect.generateCenteredRect(
        butMin(spriteWidth.toDouble(), 1.0), butMin(spriteHeight.toDouble(), 1.0),
        it.sourceRadius, it.sourceRadius
    ).apply {
      offset(-centerX(), -centerY())
    }
  }

  /**
   * Screen-space bounds of the sprite: the centered rect is moved to the destination position,
   * mirrored when flipped, and rotated only when rotated is true; the unrotated variant is what
   * snapping uses as the sprite rect.
   */
  protected fun obtainSpriteScreenBounds(rotated: Boolean = true) = obtainSpriteVector(imageToScreenUITransformation).use {
    MultiRect.generateCenteredRect(
        spriteWidth, spriteHeight,
        it.destinationRadius, it.destinationRadius
    ).apply {
      offset(-centerX(), -centerY())

      val transformation = Transformation.obtain().apply {
        postTranslate(it.destinationPositionX, it.destinationPositionY)

        if (settings.isHorizontalFlipped) {
          postScale(-1f, 1f, it.destinationPositionX, it.destinationPositionY)
        }
        if (rotated) {
          postRotate(it.destinationRotation, it.destinationPositionX, it.destinationPositionY)
        }
      }

      transformation.mapRect(this)
      transformation.recycle()
    }
  }

  /**
   * Maps sprite-local coordinates to source coordinates: translate to the sprite position, mirror
   * around it when flipped, then rotate around it. The caller owns and must recycle the returned
   * transformation.
   */
  protected fun obtainSpriteMatrix(): Transformation {
    val recycleMark = RecyclerMark.obtain()
    val spriteVector = obtainSpriteVector(null).useIn(recycleMark)


    val transformation = Transformation.obtain().apply {
      postTranslate(spriteVector.sourcePositionX, spriteVector.sourcePositionY)

      if (settings.isHorizontalFlipped) {
        postScale(-1f, 1f, spriteVector.sourcePositionX, spriteVector.sourcePositionY)
      }

      postRotate(spriteVector.sourceRotation, spriteVector.sourcePositionX, spriteVector.sourcePositionY)
    }

    // Only the temporary vector is recycled here; the transformation is handed to the caller.
    recycleMark.recycle()

    return transformation
  }

  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)
    settings.addCallback(this)
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    super.onDetachedFromUI(stateHandler)
    settings.removeCallback(this)
  }

  protected open val snappingHelper = SnappingHelper(SNAP_RANGE_IN_DP, SNAP_PADDING_LEFT, SNAP_PADDING_TOP, SNAP_PADDING_RIGHT, SNAP_PADDING_BOTTOM, SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER, SORTED_ROTATION_SNAP_POINTS, stateHandler)

  /**
   * Gestures are applied relative to the state captured at the last checkpoint, so each move
   * recomputes the full transform from startPos rather than adding small deltas.
   */
  override fun onMotionEvent(motionEvent: TransformedMotionEvent) {
    RecyclerMark.obtain().use { recycleMark ->
      if (settings.isInEditMode) {
        updateUIElements()
        startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
        formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
        val spriteScreenBounds = obtainSpriteScreenBounds().useIn(recycleMark)

        val viewPort = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(recycleMark))


        // A checkpoint captures the current sprite; touching an edge handle pins the gesture
        // center to the sprite center so the drag scales and rotates around it.
        if (motionEvent.isCheckpoint) {
          startPos.setRelativeSource(settings.spriteX, settings.spriteY, settings.getStickerSize(), settings.stickerRotation)

          val pt = motionEvent.screenEvent.getPosition(0)
          startMotionWithFixedCenterPoint = boundingBoxUIElement.getTouchedElement(pt) is EdgeUIElement
          if (startMotionWithFixedCenterPoint) {
            fixedCenterPointX = startPos.destinationPositionX
            fixedCenterPointY = startPos.destinationPositionY
            motionEvent.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
          }

          val transformDiff = motionEvent.screenEvent.obtainTransformDifference().useIn(recycleMark)

          // The start state is mapped into snapping space so later moves can be mapped back out of
          // it consistently.
          startPos.setDestination(snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, viewPort, spriteScreenBounds),
              snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, viewPort, spriteScreenBounds),
              rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, transformDiff.distance)
          )

          snappingHelper.reset()
        } else if (motionEvent.isRelease) {
          snappingHelper.reset()
        } else {
          if (startMotionWithFixedCenterPoint) {
            motionEvent.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
          }
          // formatPos is reset to the start state, then the accumulated translation, rotation and
          // scale of the gesture are applied.
          formatPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY, startPos.destinationRadius, startPos.destinationRotation)

          val transformDiff = motionEvent.screenEvent.obtainTransformDifference().useIn(recycleMark)
          formatPos.setDestinationPositionOffset(transformDiff.xDiff, transformDiff.yDiff)
          formatPos.destinationRotation += transformDiff.angleDiff
          formatPos.destinationRadius *= transformDiff.scale

          // Rotation snapping is told whether the gesture pivots, which is true with several
          // pointers or a pinned center.
          formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
              formatPos.destinationRotation,
              transformDiff.distance,
              motionEvent.pointerCount > 1 || startMotionWithFixedCenterPoint
          )

          formatPos.setDestinationPosition(
              snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, viewPort, spriteScreenBounds),
              snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, viewPort, spriteScreenBounds)
          )

          // Keeps the sprite center inside the visible region: with a viewport from 0 to 1000, an
          // x of 1100 becomes 1000.
          formatPos.setDestinationPosition(
              MathUtils.clamp(formatPos.destinationPositionX, viewPort.left, viewPort.right),
              MathUtils.clamp(formatPos.destinationPositionY, viewPort.top, viewPort.bottom)
          )
          settings.setPosition(formatPos.relativeSourcePositionX, formatPos.relativeSourcePositionY, formatPos.sourceRotation, formatPos.relativeSourceRadiusShortSide)

          // An offset applied by snapping is carried into startPos, so later moves, which start
          // again from startPos, keep it.
          if (snappingHelper.hasOffset()) {
            startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
          }
        }
      }
    }
    // Redraw runs for every event, including those outside edit mode.
    render()
  }

  /**
   * A click inside the sticker is consumed; in edit mode a sticker with variants switches to its
   * next variant and reloads its texture.
   */
  override fun doRespondOnClick(motionEvent: TransformedMotionEvent): Boolean {
    val result = if (isInBitmap(motionEvent)) {
      if (settings.isInEditMode && settings.hasVariants()) {
        settings.nextVariant()
        refresh()
      }
      true
    } else false
    return result
  }

  /**
   * Maps the touch point back into sprite-local space with the inverted sprite matrix and tests it
   * against the local sprite rect grown by 10 density-scaled units, so hits near the edge also
   * count.
   */
  protected fun isInBitmap(motionEvent: TransformedMotionEvent): Boolean {
    RecyclerMark.obtain().use { recycleMark ->
      val points = motionEvent.getPosition(0)
      val transformation = obtainSpriteMatrix().useIn(recycleMark)
      val invertObtain = transformation.obtainInverted()
      invertObtain.mapPoints(points)
      invertObtain.recycle()

      val destinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation).useIn(recycleMark)

      destinationRect.addMargin(uiDensity * 10)
      return destinationRect.contains(points[0], points[1])
    }
  }

  /**
   * Called with a fresh GL context, so all cache state is reset and the textures, program and
   * placeholder mask are created anew. A headless renderer loads the texture synchronously and
   * returns whether a load was started; otherwise loading is async and the result stays true.
   */
  override fun glSetup(): Boolean {
    isInitialTextureRendered = false
    isCacheLoading = false
    cachePixelSize = -1
    glLayerRect = GlLayerRect()

    var rendererUpdateState = true
    glTexture = GlCanvasTexture(1, 1).apply {
      setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
    }

    glProgramSticker = GlProgramMaskStickerDraw().apply {
      setUseDynamicInput(true)
    }

    maskTexture = GlImageTexture.Create.LINEAR()
    maskTexture.setBitmap(BitmapFactoryUtils.NOTHING_BITMAP)


    // Only temporary sticker configs need a background segmentation mask.
    segmentationNeedUpdate = settings.stickerConfig.isTemporary
    if (isHeadlessRenderer) {
      rendererUpdateState = refreshSync()
    } else {
      refresh()
    }
    return rendererUpdateState
  }

  /**
   * The sprite matrix is combined with the requested transformation, so the same code draws the
   * preview and the final output.
   */
  override fun onDrawLayer(requested: Requested) {
    if (!isInitialTextureRendered) {
      flagAsIncomplete()
      return
    }

    val usedRect = requested.transformation
    val region = requested.region
    val uiOffsetTransformation = obtainSpriteMatrix()
    uiOffsetTransformation.postConcat(usedRect)
    val spriteDestinationRect = obtainSpriteDestinationRect(usedRect)

    glLayerRect.setShape(spriteDestinationRect, uiOffsetTransformation, region)

    val visibleTextureRegion = showState.getVisibleImageRegion(requested.transformation, MultiRect.obtain())
    glLayerRect.setBackgroundTexture(spriteDestinationRect, uiOffsetTransformation, visibleTextureRegion)
    uiOffsetTransformation.recycle()

    // The visible region is given to the shader as fractions of the requested region; a 500-wide
    // visible region centered at 250 in a 1000-wide region gives mid 0.25 and width 0.5.
    val viewPortMidX = (visibleTextureRegion.centerX() / region.width())
    val viewPortMidY = (visibleTextureRegion.centerY() / region.height())
    val viewPortWidth = (visibleTextureRegion.width() / region.width())
    val viewPortHeight = (visibleTextureRegion.height() / region.height())
    val aspect = region.aspect.toFloat()

    spriteDestinationRect.recycle()
    visibleTextureRegion.recycle()


    // For final output the texture is reloaded synchronously at the exact destination pixel area,
    // so export uses a resolution matching the output size.
    if (!requested.isPreviewMode) {
      val pixelSize = obtainSpriteDestinationRect(usedRect).use {
        it.width() * it.height()
      }
      loadBitmapCacheSync(pixelSize.roundToLong())
    }

    // Textures without async support count as ready; an async texture that is not ready marks the
    // frame incomplete and forces a later reload.
    val isTextureReady = (glTexture as? AsyncTextureInterface)?.updateTexture() != false
    if (isTextureReady) {
      glProgramSticker.setProgramConfig(glTexture.isExternalTexture())
      glLayerRect.enable(glProgramSticker)

      glProgramSticker.setUniformMaskTexture(maskTexture)
      // The mask is only applied when a real mask was loaded (wider than 1 pixel), removal is
      // enabled and segmentation found transparency.
      glProgramSticker.setUniformApplyMask(if (maskTexture.width > 1 && settings.removeBackground && settings.backgroundRemovalState == YES) 1 else 0)

      glProgramSticker.setUniformImage(glTexture)
      glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)

      glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
      glProgramSticker.setUniformOutsideLineAspect(aspect)
      glProgramSticker.setUniformOutsideRangeRect(viewPortMidX, viewPortMidY, viewPortWidth, viewPortHeight)

      glLayerRect.draw()
      glLayerRect.disable()
    } else {
      flagAsIncomplete()
      isInitialTextureRendered = false
    }

    // In preview mode the reload is triggered afterwards, sized to the current screen preview.
    if (requested.isPreviewMode) {
      invalidateCache.invoke()
    }
  }

  /**
   * Returns 0 until the image rect is set, which internalLoadBitmapCache treats as nothing to
   * load.
   */
  private fun getPreviewSize(): Long {
    return if (imageRect.width() > 0 && imageRect.height() > 0) {
      obtainSpriteDestinationRect(imageToScreenUITransformation).use {
        (it.width() * it.height()).roundToLong()
      }
    } else 0
  }

  /**
   * This loads the sprite and renders it into the cache, if the given [pixelSize], clamped between
   * [CACHE_THRESHOLD] and [maxCachePixelSize], differs enough from the current cache size.
   *
   * @param pixelSize the size of the new cache in pixel
   * @param sync load the cache synchronously
   * @return true if an Update has been triggered
   */
  protected open fun internalLoadBitmapCache(pixelSize: Long, sync: Boolean): Boolean {
    // Loading is skipped when there is nothing to size, no texture has been created yet, or an
    // async load is already running; a sync request goes ahead even while loading.
    if (pixelSize == 0L) {
      return false
    }

    if (!this::glTexture.isInitialized) {
      return false
    }

    if (isCacheLoading && !sync) {
      return false
    }
    MathUtils.clamp(pixelSize, CACHE_THRESHOLD, maxCachePixelSize).let { pixelSize ->
      val diff = (glTexture.textureWidth + 2L) * (glTexture.textureHeight + 2L) - glTexture.textureWidth * glTexture.textureHeight
      val cacheThreshold = butMin(diff, CACHE_THRESHOLD)
      // A reload happens on the first load, after a reset to -1, or when the size changes by at
      // least the threshold, which avoids reloading for tiny zoom changes.
      if (!isInitialTextureRendered || cachePixelSize < 0 || abs(pixelSize - cachePixelSize) >= cacheThreshold) {

        isCacheLoading = true
        loadCachePixelSize = pixelSize
        cachePixelSize = pixelSize
        if (sync) {
          loadPictureCacheTask.run()
        } else {
          loadPictureCacheTask.invoke()
        }
        return true
      }
    }
    return false
  }

  /**
   * Default size is the current on-screen preview area.
   */
  protected open fun loadBitmapCacheSync(pixelSize: Long = getPreviewSize()) = internalLoadBitmapCache(pixelSize, true)

  protected lateinit var glLayerRect: GlLayerRect

  protected open fun loadBitmapCacheAsync(pixelSize: Long = getPreviewSize()) = internalLoadBitmapCache(pixelSize, false)

  // endregion
  // region ============================================================ Renderer Callbacks ==

  override fun onStateChangeEvent(eventName: String) {
    when (eventName) {
      "ImageStickerLayerSettings.SpriteLayer.POSITION",
      "ImageStickerLayerSettings.SpriteLayer.COLOR_FILTER",
      "ImageStickerLayerSettings.SpriteLayer.PLACEMENT_INVALID",
      "ImageStickerLayerSettings.REMOVE_BACKGROUND",
      "ImageStickerLayerSettings.EDIT_MODE" -> render()

      "ImageStickerLayerSettings.CONFIG" -> {
        // A new config invalidates its source, resets background removal and decides again whether
        // a mask must be computed.
        settings.stickerConfig.stickerSource.invalidate()
        segmentationNeedUpdate = settings.stickerConfig.isTemporary
        settings.backgroundRemovalState = UNKNOWN
        settings.removeBackground = false
        refresh()
      }
      "ImageStickerLayerSettings.STATE_REVERTED" -> {
        refresh()
        render()
      }
    }
  }

  /**
   * While a load runs the refresh is only noted; otherwise the cache size is reset to -1 so the
   * next load ignores the size-difference check.
   */
  protected open fun refresh() {
    if (isCacheLoading) {
      wantRefresh = true
    } else {
      cachePixelSize = -1
      isCacheLoading = false
      loadBitmapCacheAsync()
    }
  }

  /**
   * Same reset as refresh, but loads on the calling thread and reports whether a load was started.
   */
  protected open fun refreshSync(): Boolean {
    cachePixelSize = -1
    isCacheLoading = false
    return loadBitmapCacheSync()
  }

  /**
   * The rect's width and height are used by every sprite vector and by getPreviewSize.
   */
  override fun setImageRect(imageRect: Rect) {
    this.imageRect.set(imageRect)
  }
  // endregion

  protected var uiPaint: Paint? = Paint().apply {
    alpha = 255
    isFilterBitmap = true
    isAntiAlias = true
  }

  /**
   * Placement is posted to the main thread because it needs UI transformations; it only acts once
   * the image rect and texture exist.
   */
  init {
    willDrawUi = true
    object : ThreadUtils.MainThreadRunnable() {
      override fun run() {
        setImageDimensions()
      }
    }.invoke()
    settings.stickerConfig.stickerSource.invalidate()
    render()
  }

  companion object {
    @JvmField
    var CACHE_THRESHOLD = 16L shl 10


    /**
     * Target short side in pixels for the bitmap given to segmentation.
     */
    val MASK_SIZE_IN_PIXEL = 256

    /**
     * RGBA floats passed to the shader as the outside line color.
     */
    val OUTSIDE_COLOR_RGBA = floatArrayOf(0.09411764705882353f, 0.09411764705882353f, 0.09411764705882353f, 1.0f)

    /**
     * Snapping settings passed to SnappingHelper when each layer is created, so changes only
     * affect layers created afterwards.
     */
    @JvmField
    var SNAP_RANGE_IN_DP = 10f

    @JvmStatic
    var SNAP_PADDING_TOP = 0.05f

    @JvmStatic
    var SNAP_PADDING_LEFT = 0.05f

    @JvmStatic
    var SNAP_PADDING_RIGHT = 0.05f

    @JvmStatic
    var SNAP_PADDING_BOTTOM = 0.05f

    @JvmStatic
    var SNAP_TO_VERTICAL_CENTER = true

    @JvmStatic
    var SNAP_TO_HORIZONTAL_CENTER = true

    /**
     * Rotation snap angles in ascending degrees; 360 repeats 0 so the set spans the full circle.
     */
    @JvmField
    var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, /* Top */
    90f, /* Left */
    180f, /* Down */
    270f, /* Right */
    360f /* Top */)

    @JvmField
    var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, /* Top Middle */
    45f, /* Top Left */
    90f, /* Middle Left */
    135f, /* Bottom Left */
    180f, /* Bottom Middle */
    225f, /* Bottom Right */
    270f, /* Middle Right */
    315f, /* Top Right */
    360f /* Top Middle */)

    /**
     * The 45-degree set is used by default.
     */
    @JvmField
    var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
  }
}
