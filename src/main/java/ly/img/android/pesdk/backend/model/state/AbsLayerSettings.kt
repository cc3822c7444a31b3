package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Settings of one entry of the [LayerListSettings]: they create the layer that draws them and know
 * if they are in edit mode (selected, or active for an [AbsUILayerState]).
 */
abstract class AbsLayerSettings : ImglySettings {

  constructor() : super()

  protected constructor(parcel: Parcel?) : super(parcel)

  /** Held while the layer is created or released, so it is never built twice or from stale state. */
  @JvmField
  val layerCreationLock = ReentrantLock()

  /** The layer, once [layer] created it. */
  @JvmField
  var layerI: LayerI? = null

  private var inEditMode = false

  /**
   * True while the layer is edited. Setting it selects (or activates) this layer in the
   * [LayerListSettings], or deselects it.
   */
  var isInEditMode: Boolean
    get() = inEditMode
    set(value) = internalSetInEditMode(value, true)

  /**
   * The layer that draws these settings, created on first use and then registered for its events
   * (not in its constructor, before its fields exist); needs a [StateHandler].
   */
  val layer: LayerI
    get() = layerCreationLock.withLock {
      layerI ?: createLayer().also {
        layerI = it
        settingsHandler?.registerSettingsEventListener(it)
      }
    }

  /** The id of the tool that edits this layer, or null if none does. */
  open val layerToolId: String?
    get() = null

  /** The factor by which the preview is scaled down while this layer is selected. */
  open val scaleDownFactor: Float
    get() = 1f

  protected abstract fun createLayer(): LayerI

  /** True if there is one such layer per editor, held by the state handler. */
  open fun isSingleton(): Boolean = true

  /** True if the layer list leaves this layer out of its parcel. */
  open fun excludeInParcel(): Boolean = false

  /** The canvas mode of the editor while this layer is edited, or null for the default one. */
  open fun layerCanvasMode(): Int? = null

  /** The event dispatched when the edit mode changes. */
  protected open val editModeEvent: String
    get() = "${javaClass.simpleName}.EDIT_MODE"

  /** Binds these settings to the holder of the layer list that holds them. */
  fun crossBind(holder: SettingsHolderInterface) {
    if (settingsHolder !== holder) {
      bindTo(holder)
      if (holder is StateHandler) holder.registerSettingsEventListener(this)
    }
  }

  /** Called when the layer was added to the layer list. */
  open fun onAttached() {
    val stateHandler = settingsHandler ?: return
    val layer = layer
    // A layer added after the image rect was announced (EditorShowState.IMAGE_RECT) gets it now.
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    if (showState.imageRectF.width() > 1f) {
      layer.onSizeChanged(showState.realStageRect.width(), showState.realStageRect.height())
      layer.setImageRect(showState.imageRect)
    }
    layer.onAttachedToUI(stateHandler)
    if (inEditMode) layer.onActivated()
  }

  /** Called when the layer was removed from the layer list. */
  open fun onDetached() {
    val stateHandler = settingsHandler ?: return
    layerI?.onDetachedFromUI(stateHandler)
  }

  /** Drops the layer, so that the next [layer] call creates a new one. */
  protected fun resetLayer() {
    layerCreationLock.withLock { layerI = null }
  }

  /** Moves this layer on top of the others. */
  fun bringToFront() {
    getSettingsModel(LayerListSettings::class.java).bringLayerToFront(this)
  }

  /** Makes this layer the edited one of [layerList]. */
  internal open fun selectIn(layerList: LayerListSettings) {
    layerList.setSelected(this)
  }

  /**
   * Sets the edit mode. With [updateLayerList] the layer list selects (or activates) or deselects
   * this layer, which then calls back without it.
   */
  fun internalSetInEditMode(inEditMode: Boolean, updateLayerList: Boolean) {
    if (updateLayerList && settingsHolder != null) {
      val layerList = getSettingsModel(LayerListSettings::class.java)
      if (inEditMode) {
        selectIn(layerList)
      } else {
        layerList.deselect(this)
      }
      // Leaving an active UI layer reselects the selected one without telling this layer.
      if (this.inEditMode != inEditMode) internalSetInEditMode(inEditMode, false)
      return
    }
    if (this.inEditMode == inEditMode) return
    this.inEditMode = inEditMode
    settingsHandler?.let { stateHandler ->
      if (inEditMode) {
        layer.onActivated()
        stateHandler.getStateModel(EditorShowState::class.java).setCanvasMode(
          layerCanvasMode() ?: EditorShowState.DEFAULT_CANVAS_MODE
        )
      } else {
        layerI?.onDeactivated()
      }
    }
    onEditModeChanged(inEditMode)
    dispatchEvent(editModeEvent)
  }

  /** Called when the edit mode changed, before its event is dispatched. */
  protected open fun onEditModeChanged(inEditMode: Boolean) {}
}
