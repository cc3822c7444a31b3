package ly.img.android.pesdk.ui.panels.item

import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter

/**
 * An entry of a color list, shown as a swatch of its color.
 */
open class ColorItem : AbstractItem {
    var data: ColorAsset
        protected set

    constructor(@StringRes name: Int, data: ColorAsset) : super(name) {
        this.data = data
    }

    constructor(name: String?, data: ColorAsset) : super(name) {
        this.data = data
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        data = parcel.readParcelable(ColorAsset::class.java.classLoader)!!
    }

    override fun getLayout(): Int = R.layout.imgly_list_item_color

    override fun getViewHolderClass() = ViewHolder::class.java

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(data, flags)
    }

    /** Shows the swatch in the view `image` and the name as its description. */
    class ViewHolder(v: View) : DataSourceListAdapter.DataSourceViewHolder<ColorItem>(v) {
        override fun bindData(data: ColorItem) {
            itemView.contentDescription = data.name
            itemView.showColorSwatch(data.data.color)
        }
    }

    companion object {
        @JvmField
        val CREATOR = creator { ColorItem(it) }
    }
}

/** Fills the view `image` of an item view with the color. */
internal fun View.showColorSwatch(color: Int) {
    findViewById<ImageView>(R.id.image)?.setImageDrawable(ColorDrawable(color))
}
