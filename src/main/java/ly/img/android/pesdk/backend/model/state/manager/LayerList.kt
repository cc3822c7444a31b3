package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings

/**
 * The layers of a [LayerListSettings] in drawing order: the last one is drawn on top.
 */
class LayerList(@Suppress("unused") private val owner: LayerListSettings) : ArrayList<AbsLayerSettings>() {
  /** The index of the layer drawn on top, or -1 if there is none. */
  fun topLayerIndex(): Int = size - 1
}
