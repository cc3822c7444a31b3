package ly.img.android.pesdk.backend.model.state

import android.os.Parcel

/**
 * A layer that only shows a tool's UI above the image (a pipette, a focus point). Editing it makes
 * it the active layer of the [LayerListSettings]; it is never saved.
 */
abstract class AbsUILayerState : AbsLayerSettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  override fun excludeInParcel() = true

  override fun hasNonDefaults() = false

  override fun selectIn(layerList: LayerListSettings) {
    layerList.setActive(this)
  }
}
