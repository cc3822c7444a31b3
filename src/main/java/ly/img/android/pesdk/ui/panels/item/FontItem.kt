package ly.img.android.pesdk.ui.panels.item

import android.graphics.Typeface
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.text.R

/**
 * A font of the text tool; its id is the id of its [FontAsset], and its name is shown in the font.
 */
open class FontItem : AbstractIdItem {
    constructor(id: String, @StringRes name: Int) : super(id, name, null)

    constructor(id: String, name: String?) : super(id, name, null)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_font

    override fun getViewHolderClass() = ViewHolder::class.java

    /** Shows the name in the view `title`, set in the font's typeface. */
    class ViewHolder(v: View) : DataSourceListAdapter.DataSourceViewHolder<FontItem>(v) {
        private val label: TextView? = v.findViewById(R.id.title)

        override fun bindData(data: FontItem) {
            val fonts = StateHandler.findInViewContext(itemView.context)[AssetConfig::class.java].getAssetMap(FontAsset::class.java)
            label?.text = data.name
            label?.typeface = data.getData(fonts)?.typeface ?: Typeface.DEFAULT
        }
    }

    companion object {
        @JvmField
        val CREATOR = creator { FontItem(it) }
    }
}
