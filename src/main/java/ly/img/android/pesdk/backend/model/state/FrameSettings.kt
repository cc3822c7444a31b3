package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.FrameGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.FrameAsset

/**
 * The frame drawn around the cropped image, with its width ([frameScale], relative to the
 * image) and opacity.
 */
open class FrameSettings : AbsLayerSettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  object Event {
    private const val CLASS = "FrameSettings"
    const val FRAME_CONFIG = "$CLASS.FRAME_CONFIG"
    const val FRAME_SCALE = "$CLASS.FRAME_SCALE"
    const val FRAME_OPACITY = "$CLASS.FRAME_OPACITY"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  var frameConfig: FrameAsset by value(FrameAsset.NONE_FRAME, callOnChange = Event.FRAME_CONFIG)

  var frameScale: Float by value(0.1f, callOnChange = Event.FRAME_SCALE)

  var frameOpacity: Float by value(1f, callOnChange = Event.FRAME_OPACITY)

  override val layerToolId: String
    get() = "imgly_tool_frame"

  override fun layerCanvasMode(): Int = 0b0011

  override fun createLayer(): LayerI = FrameGlLayer(settingsHandler!!, this)


  override fun hasNonDefaults() = !frameConfig.isNonFrame

  /**
   * The crop aspect changed: a frame made for another aspect does not fit any more and is
   * replaced by the configured "no frame".
   */
  fun onAspectInvalidate(transformSettings: TransformSettings, assetConfig: AssetConfig) {
    val frame = frameConfig
    if (frame.isNonFrame || frame.isAspectFittingFrame || frame.isFreeCrop) return
    if (!frame.hasEqualAspect(transformSettings.aspectConfig)) {
      frameConfig = assetConfig.getAssetById(FrameAsset::class.java, FrameAsset.NONE_FRAME_ID) ?: FrameAsset.NONE_FRAME
    }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<FrameSettings> {
      override fun createFromParcel(source: Parcel) = FrameSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<FrameSettings>(size)
    }
  }
}
