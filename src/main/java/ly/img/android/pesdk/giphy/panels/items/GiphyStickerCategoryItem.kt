/*
 * Declares the GIPHY sticker category by passing its fixed id, GiphyStickerFragment as the content
 * class and the name "GIPHY" to the parent. The parcel constructor restores it through CREATOR.
 */
package ly.img.android.pesdk.giphy.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.giphy.feed.GiphyStickerFragment
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem

/** The sticker category that searches stickers on GIPHY. */
class GiphyStickerCategoryItem : CustomStickerCategoryItem {

  constructor() : super(ID, GiphyStickerFragment::class.java, NAME, null)

  private constructor(parcel: Parcel) : super(parcel)

  companion object {
    const val ID = "imgly_sticker_category_giphy"
    private const val NAME = "GIPHY"

    // @JvmField makes CREATOR a static field, which is where Android looks up a Parcelable's
    // creator.
    @JvmField
    val CREATOR = object : Parcelable.Creator<GiphyStickerCategoryItem> {
      override fun createFromParcel(source: Parcel) = GiphyStickerCategoryItem(source)
      override fun newArray(size: Int) = arrayOfNulls<GiphyStickerCategoryItem>(size)
    }
  }
}
