/*
 * Keeps the chosen overlay asset, its blend mode and its intensity as settings values, and each
 * dispatches its own event when it changes. Setting overlayAsset copies the asset's blend mode and
 * intensity into the other two, which can still be changed afterwards. The layer is drawn by an
 * OverlayGlLayer.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.OverlayGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode

/**
 * The overlay image laid over the whole image, with its blend mode and intensity. Choosing an
 * overlay takes over the blend mode and intensity it comes with.
 */
open class OverlaySettings : AbsLayerSettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  object Event {
    private const val CLASS = "OverlaySettings"
    const val BACKDROP = "$CLASS.BACKDROP"
    const val BLEND_MODE = "$CLASS.BLEND_MODE"
    const val INTENSITY = "$CLASS.INTENSITY"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  private var overlayAssetValue: OverlayAsset by value(OverlayAsset.NONE_BACKDROP, callOnChange = Event.BACKDROP)

  var blendMode: BlendMode by value(BlendMode.NORMAL, callOnChange = Event.BLEND_MODE)

  /** From 0 (invisible) to 1. */
  var intensity: Float by value(0.5f, callOnChange = Event.INTENSITY)

  var overlayAsset: OverlayAsset
    get() = overlayAssetValue
    set(value) {
      overlayAssetValue = value
      // The asset's blend mode and intensity overwrite any earlier choice, dispatching BLEND_MODE
      // and INTENSITY after BACKDROP.
      blendMode = value.blendMode
      intensity = value.intensity
    }

  override val layerToolId: String
    get() = "imgly_tool_overlay"

  /**
   * Throws if no settings handler is attached yet.
   */
  override fun createLayer(): LayerI = OverlayGlLayer(settingsHandler!!, this)


  /**
   * Only the asset counts, so a changed blend mode or intensity alone reports no change.
   */
  override fun hasNonDefaults() = overlayAssetValue.id != OverlayAsset.NONE_BACKDROP_ID

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<OverlaySettings> {
      override fun createFromParcel(source: Parcel) = OverlaySettings(source)
      override fun newArray(size: Int) = arrayOfNulls<OverlaySettings>(size)
    }
  }
}
