package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap

/**
 * The assets of the editor (fonts, stickers, frames, filters...), a [ConfigMap] per asset class.
 * An asset is stored under its [AbstractAsset.getConfigType].
 */
open class AssetConfig : ImglySettings {

  private val maps = LinkedHashMap<Class<*>, ConfigMap<*>>()

  constructor() : super()

  protected constructor(parcel: Parcel) : super(parcel) {
    repeat(parcel.readInt()) {
      val type = Class.forName(parcel.readString()!!)
      @Suppress("UNCHECKED_CAST")
      val map = getAssetMap(type as Class<AbstractAsset>)
      repeat(parcel.readInt()) {
        map.add(parcel.readParcelable<AbstractAsset>(type.classLoader)!!)
      }
    }
  }

  /** The assets of [type], created empty on first use. */
  @Suppress("UNCHECKED_CAST")
  fun <T : AbstractAsset> getAssetMap(type: Class<T>): ConfigMap<T> = synchronized(maps) {
    maps.getOrPut(type) { ConfigMap(type) } as ConfigMap<T>
  }

  /** The asset of [type] with [id], or null. */
  fun <T : AbstractAsset> getAssetById(type: Class<T>, id: String?): T? = getAssetMap(type)[id]

  /** The asset of [type] with [id]; throws if there is none. */
  fun <T : AbstractAsset> requireAssetById(type: Class<T>, id: String?): T =
    getAssetById(type, id) ?: throw NoSuchElementException("No ${type.simpleName} with id \"$id\" in the AssetConfig")

  /** Adds [assets], each replacing an asset of the same type and id. */
  fun addAsset(vararg assets: AbstractAsset) = addAsset(true, *assets)

  /** Adds [assets]; with [replace] false an asset whose id is taken already is left out. */
  fun addAsset(replace: Boolean, vararg assets: AbstractAsset) {
    assets.forEach {
      @Suppress("UNCHECKED_CAST")
      val map = getAssetMap(it.getConfigType() as Class<AbstractAsset>)
      if (replace || !map.contains(it.id)) map.add(it)
    }
  }

  override fun hasNonDefaults() = false

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    val snapshot = synchronized(maps) { maps.entries.map { it.key to it.value.toList() } }
    dest.writeInt(snapshot.size)
    snapshot.forEach { (type, assets) ->
      dest.writeString(type.name)
      dest.writeInt(assets.size)
      assets.forEach { dest.writeParcelable(it, flags) }
    }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AssetConfig> {
      override fun createFromParcel(source: Parcel) = AssetConfig(source)
      override fun newArray(size: Int) = arrayOfNulls<AssetConfig>(size)
    }
  }
}
