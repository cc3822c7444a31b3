package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel

/**
 * A model that holds the running editor's state. It lives in the [StateHandler] only: it is not
 * written to a [SettingsList] and has no history.
 */
abstract class ImglyState : Settings<Enum<*>>() {
  override fun writeToParcel(dest: Parcel, flags: Int) {}

  override fun hasNonDefaults() = false
}
