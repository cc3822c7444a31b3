/*
 * Keeps a single switch for removing the image background; flipping it through the delegated
 * property dispatches REMOVE_BACKGROUND, and the settings count as changed only while it is on.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Whether the background of the image is removed, leaving only its foreground.
 */
open class BackgroundRemovalSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  object Event {
    private const val CLASS = "BackgroundRemovalSettings"
    const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  var removeBackground: Boolean by value(false, callOnChange = Event.REMOVE_BACKGROUND)

  fun toggleRemoveBackground() {
    removeBackground = !removeBackground
  }

  /**
   * With the switch off (the default false), these settings report no changes.
   */
  override fun hasNonDefaults() = removeBackground

  companion object {
    /**
     * Exposes CREATOR as a static Java field, which Android's Parcelable lookup requires.
     */
    @JvmField
    val CREATOR = object : Parcelable.Creator<BackgroundRemovalSettings> {
      override fun createFromParcel(source: Parcel) = BackgroundRemovalSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<BackgroundRemovalSettings>(size)
    }
  }
}
