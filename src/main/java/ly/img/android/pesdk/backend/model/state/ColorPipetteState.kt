package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The colour pipette: a point on the preview (in preview pixels) whose colour is picked. The
 * renderer hands in the pixels around the point ([setPreview]); the colour follows them smoothly
 * ([smoothColor]), or at once after the point was moved ([setColorDirtyFlag]).
 */
open class ColorPipetteState : AbsUILayerState {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  object Event {
    private const val CLASS = "ColorPipetteState"

    /** The picked colour changed. */
    const val COLOR = "$CLASS.COLOR"
    const val POSITION = "$CLASS.POSITION"
  }

  /** The point, in preview pixels; NaN until placed. */
  @Volatile
  var positionX = Float.NaN
    private set

  @Volatile
  var positionY = Float.NaN
    private set

  /** The colour at the centre of the last preview. */
  @Volatile
  var color = Color.WHITE
    private set

  /** The picked colour, following [color] smoothly. */
  @Volatile
  var smoothColor = Color.WHITE
    private set

  @Volatile
  private var colorDirty = false

  private var previewBitmap: Bitmap? = null

  override fun createLayer(): LayerI = PipetteUILayer(settingsHandler!!, this)

  override fun onEditModeChanged(inEditMode: Boolean) {
    // A pipette entering edit mode without a point starts in the middle of the stage.
    if (inEditMode && (positionX.isNaN() || positionY.isNaN())) {
      val stage = getStateModel(EditorShowState::class.java).realStageRect
      setPosition(stage.width() / 2f, stage.height() / 2f)
      setColorDirtyFlag()
    }
  }

  fun setPosition(x: Float, y: Float) {
    positionX = x
    positionY = y
    dispatchEvent(Event.POSITION)
    settingsHandler?.getStateModel(EditorShowState::class.java)?.callPreviewDirty()
  }

  /** Makes the next preview set the colour at once. */
  fun setColorDirtyFlag() {
    colorDirty = true
  }

  fun getAndRemoveColorDirtyFlag(): Boolean {
    val dirty = colorDirty
    colorDirty = false
    return dirty
  }

  /** The [width] x [height] pixels (ARGB, rows from the top) around the point. */
  fun setPreview(argb: IntArray, width: Int, height: Int) {
    synchronized(this) {
      val bitmap = previewBitmap?.takeIf { it.width == width && it.height == height }
        ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { previewBitmap = it }
      bitmap.setPixels(argb, 0, width, 0, 0, width, height)
    }
    color = argb[(height / 2) * width + width / 2] or 0xFF000000.toInt()
    settingsHandler?.getStateModel(EditorShowState::class.java)?.triggerUiOverlayRedraw()
  }

  /** Draws the last preview into [rect]. */
  fun drawPreview(canvas: Canvas, rect: RectF, paint: Paint?) {
    synchronized(this) {
      previewBitmap?.let { canvas.drawBitmap(it, null, rect, paint) }
    }
  }

  fun takeColorFromPreview() {
    smoothColor = color
    dispatchEvent(Event.COLOR)
  }

  /** Moves the picked colour a step towards the preview's. */
  fun updateSmoothColor() {
    val old = smoothColor
    val new = Color.rgb(
      step(Color.red(old), Color.red(color)),
      step(Color.green(old), Color.green(color)),
      step(Color.blue(old), Color.blue(color))
    )
    if (new != old) {
      smoothColor = new
      dispatchEvent(Event.COLOR)
    }
  }

  private fun step(from: Int, to: Int): Int {
    val diff = to - from
    return from + when {
      diff == 0 -> 0
      Math.abs(diff) < 4 -> diff
      else -> diff / 4
    }
  }

  /** Shows the magnified pixels at the point and moves the point with the finger. */
  private class PipetteUILayer(stateHandler: StateHandler, private val state: ColorPipetteState) : UILayer(stateHandler) {
    private val density = uiDensity
    private val previewRect = RectF()
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val previewPaint = Paint().apply { isFilterBitmap = false }

    override fun doRespondOnClick(event: TransformedMotionEvent) = isEnabled

    override fun onMotionEvent(event: TransformedMotionEvent) {
      if (!isEnabled || event.isRelease) return
      val position = event.screenEvent.getPosition(0)
      state.setPosition(position[0], position[1])
    }

    override fun onDrawUI(canvas: Canvas) {
      if (!isEnabled || state.positionX.isNaN()) return
      val radius = MAGNIFIER_RADIUS_DP * density
      previewRect.set(state.positionX - radius, state.positionY - radius, state.positionX + radius, state.positionY + radius)
      canvas.save()
      canvas.clipRect(previewRect)
      state.drawPreview(canvas, previewRect, previewPaint)
      canvas.restore()
      ringPaint.strokeWidth = 4 * density
      ringPaint.color = state.smoothColor
      canvas.drawOval(previewRect, ringPaint)
      ringPaint.strokeWidth = density
      ringPaint.color = Color.WHITE
      canvas.drawCircle(state.positionX, state.positionY, 2 * density, ringPaint)
    }
  }

  companion object {
    private const val MAGNIFIER_RADIUS_DP = 48f

    @JvmField
    val CREATOR = object : Parcelable.Creator<ColorPipetteState> {
      override fun createFromParcel(source: Parcel) = ColorPipetteState(source)
      override fun newArray(size: Int) = arrayOfNulls<ColorPipetteState>(size)
    }
  }
}
