package ly.img.android.pesdk.giphy.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** Settings of the GIPHY sticker search. */
class GiphySettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** The GIPHY API key; without one no stickers are searched. */
  var apiKey by value("")

  /** Content rating of the results ("g", "pg", "pg-13" or "r"); null for GIPHY's default. */
  var rating by value<String?>(null)

  /** Language of the search queries (a two letter code); null for GIPHY's default. */
  var language by value<String?>(null)

  /** Width to height ratio of a grid cell. */
  var gridCellRatio by value(1f)

  /** Number of columns of the sticker grid. */
  var gridColumnCount by value(5)

  /** Where the GIPHY API is served, without a trailing slash. */
  var apiBaseUrl by value(DEFAULT_API_BASE_URL)

  /** The search text typed in the sticker panel. */
  var searchText by value("", persistent = false, isHasChangesMarker = false)

  companion object {
    const val DEFAULT_API_BASE_URL = "https://api.giphy.com"

    @JvmField
    val CREATOR = object : Parcelable.Creator<GiphySettings> {
      override fun createFromParcel(source: Parcel) = GiphySettings(source)
      override fun newArray(size: Int) = arrayOfNulls<GiphySettings>(size)
    }
  }
}
