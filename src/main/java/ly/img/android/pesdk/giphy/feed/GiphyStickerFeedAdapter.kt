/*
 * Shows paged Giphy Data items as image cells in a grid. Each cell loads the item's preview GIF
 * through Glide, and a tap passes the item's original URL to the sticker listener as an
 * ImageSource. The comparator matches items by id and compares their contents by equality, so
 * paging updates can reuse cells. Every holder shapes its image from gridCellRatio when it is
 * created.
 */
package ly.img.android.pesdk.giphy.feed

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.giphy.data.Data
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickerSelectedListener
import ly.img.android.pesdk.ui.utils.ViewUtils

class GiphyStickerFeedAdapter(
  val stickerSelectedListener: CustomStickerSelectedListener,
  val gridCellRatio: Float
) : PagingDataAdapter<Data, GiphyStickerFeedAdapter.StickerViewHolder>(
    GIPHY_STICKER_COMPARATOR
  ) {

  override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
    // getItem can return null for an item that is not loaded yet, so bind takes a nullable Data
    // and passes a null URL to Glide.
    val stickerItem = getItem(position)
    holder.bind(stickerItem)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.imgly_image_view, parent, false)
    return StickerViewHolder(view)
  }

  inner class StickerViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val imageView: ImageView = view.findViewById(R.id.image)

    init {
      itemView.setOnClickListener(this)
      val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
      // The ratio is width to height, so a gridCellRatio of 1.5 gives "1.5:1", a cell one and a
      // half times as wide as it is tall.
      layoutParams.dimensionRatio = "$gridCellRatio:1"
    }

    fun bind(data: Data?) {
      Glide
        .with(itemView)
        .load(data?.images?.previewGif?.url)
        .override(Target.SIZE_ORIGINAL)
        .into(imageView)
    }

    override fun onClick(view: View) {
      // The item is looked up again at click time because the holder keeps no Data of its own.
      val data = getItem(bindingAdapterPosition)
      ViewUtils.hideKeyboard(itemView)
      stickerSelectedListener.onStickerSelected(ImageSource.create(Uri.parse(data?.images?.original?.url)))
    }
  }

  companion object {
    val GIPHY_STICKER_COMPARATOR = object : DiffUtil.ItemCallback<Data>() {

      override fun areItemsTheSame(oldItem: Data, newItem: Data): Boolean {
        // Identity is the Giphy id alone, so an item whose other fields change is still treated as
        // the same cell.
        return oldItem.id == newItem.id
      }

      override fun areContentsTheSame(oldItem: Data, newItem: Data): Boolean {
        return oldItem == newItem
      }
    }
  }

}
