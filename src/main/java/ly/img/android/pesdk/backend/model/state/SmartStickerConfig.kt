package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Smart stickers show live data (the weather, the place...), which a [Provider] of the app
 * fetches. The provider runs while the editor is in the foreground.
 */
open class SmartStickerConfig(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** Fetches the live data of smart stickers while it runs. Needs a public constructor without parameters. */
  interface Provider {
    fun start(stateHandler: StateHandler)
    fun stop()
  }

  /** The class of the app's provider, or null for none. */
  var providerClass: Class<out Provider>? by value(null)

  private var provider: Provider? = null

  override fun hasNonDefaults() = false

  /** Starts the provider; throws if it can't be made. */
  @Synchronized
  fun startProvider() {
    val type = providerClass ?: return
    val provider = provider?.takeIf { type.isInstance(it) } ?: type.newInstance().also { provider = it }
    provider.start(stateHandler)
  }

  @Synchronized
  fun stopProvider() {
    provider?.stop()
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SmartStickerConfig> {
      override fun createFromParcel(source: Parcel) = SmartStickerConfig(source)
      override fun newArray(size: Int) = arrayOfNulls<SmartStickerConfig>(size)
    }
  }
}
