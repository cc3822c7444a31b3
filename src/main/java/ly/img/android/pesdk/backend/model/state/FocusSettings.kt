package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.FocusUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI

/**
 * The focus (tilt-shift) blur: its mode, the sharp centre relative to the image, its angle in
 * degrees, the radii relative to the shorter image side within which the image is sharp and
 * beyond which it is fully blurred, and the blur intensity.
 */
open class FocusSettings : AbsLayerSettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  enum class MODE {
    NO_FOCUS,
    RADIAL,
    MIRRORED,
    LINEAR,
    GAUSSIAN
  }

  object Event {
    private const val CLASS = "FocusSettings"
    const val MODE = "$CLASS.MODE"
    const val POSITION = "$CLASS.POSITION"
    const val GRADIENT_RADIUS = "$CLASS.GRADIENT_RADIUS"
    const val INTENSITY = "$CLASS.INTENSITY"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  var focusMode: MODE by value(MODE.NO_FOCUS, callOnChange = Event.MODE)

  var focusX: Float by value(0.5f)
    private set
  var focusY: Float by value(0.5f)
    private set
  var focusAngle: Float by value(0f)
    private set
  var focusInnerRadius: Float by value(0.1f)
    private set
  var focusOuterRadius: Float by value(0.3f)
    private set

  /** The blur strength, from 0 to 1. */
  var intensity: Float by value(0.5f, callOnChange = Event.INTENSITY)

  override val layerToolId: String
    get() = "imgly_tool_focus"

  override fun createLayer(): LayerI = FocusUILayer(settingsHandler!!, this)


  override fun hasNonDefaults() = focusMode != MODE.NO_FOCUS

  /** Places the focus; the outer radius is kept at least as large as the inner one. */
  fun setFocusPosition(x: Float, y: Float, angle: Float, innerRadius: Float, outerRadius: Float) {
    val radiusChanged = innerRadius != focusInnerRadius || outerRadius != focusOuterRadius
    focusX = x
    focusY = y
    focusAngle = angle
    focusInnerRadius = innerRadius.coerceAtLeast(0f)
    focusOuterRadius = outerRadius.coerceAtLeast(focusInnerRadius)
    dispatchEvent(Event.POSITION)
    if (radiusChanged) dispatchEvent(Event.GRADIENT_RADIUS)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<FocusSettings> {
      override fun createFromParcel(source: Parcel) = FocusSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<FocusSettings>(size)
    }
  }
}
