package ly.img.android.pesdk.giphy.data

import com.google.gson.annotations.SerializedName

/** One GIPHY sticker, as a search or trending result lists it. */
data class Data(
  @SerializedName("id")
  val id: String?,
  @SerializedName("images")
  val images: Images?
)

/** A page of GIPHY results. */
data class GiphyResponse(
  @SerializedName("data")
  val data: List<Data>?,
  @SerializedName("pagination")
  val pagination: Pagination?
)

/** Where a page lies in all results. */
data class Pagination(
  @SerializedName("total_count")
  val totalCount: Int,
  @SerializedName("count")
  val count: Int,
  @SerializedName("offset")
  val offset: Int
)
