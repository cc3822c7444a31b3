package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FilterAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The colour filter of the image and how strongly it applies.
 */
open class FilterSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  object Event {
    private const val CLASS = "FilterSettings"
    const val FILTER = "$CLASS.FILTER"
    const val INTENSITY = "$CLASS.INTENSITY"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  var filter: FilterAsset by value(FilterAsset.NONE_FILTER, callOnChange = Event.FILTER)

  /** How strongly the filter applies, from 0 (not at all) to 1. */
  var intensity: Float by value(1f, callOnChange = Event.INTENSITY)


  override fun hasNonDefaults() = !filter.isNoneFilter && intensity > 0f

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<FilterSettings> {
      override fun createFromParcel(source: Parcel) = FilterSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<FilterSettings>(size)
    }
  }
}
