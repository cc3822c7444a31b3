package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

/**
 * Stands in a parcelled layer list for a singleton layer, which belongs to the settings holder:
 * it keeps the layer's place, and [getStatic] gives the holder's instance back.
 */
class AbsStaticLayerReferance : AbsLayerSettings {

  private val layerClassName: String

  constructor(layerSettings: AbsLayerSettings) : super() {
    layerClassName = layerSettings.javaClass.name
  }

  private constructor(parcel: Parcel) : super(parcel) {
    layerClassName = parcel.readString()!!
  }

  /** The instance of the referenced layer settings that [holder] holds. */
  fun getStatic(holder: SettingsHolderInterface): AbsLayerSettings {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(layerClassName) as Class<out AbsLayerSettings>
    return holder.getSettingsModel(type)
  }

  override fun createLayer(): LayerI =
    throw IllegalStateException("$layerClassName must be resolved with getStatic before it is drawn")

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(layerClassName)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AbsStaticLayerReferance> {
      override fun createFromParcel(source: Parcel) = AbsStaticLayerReferance(source)
      override fun newArray(size: Int) = arrayOfNulls<AbsStaticLayerReferance>(size)
    }
  }
}
