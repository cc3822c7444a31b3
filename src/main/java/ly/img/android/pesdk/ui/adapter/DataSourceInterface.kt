package ly.img.android.pesdk.ui.adapter

import androidx.annotation.LayoutRes

/**
 * An entry of a [DataSourceListAdapter]: names the layout it is shown with, the view holder that
 * binds it, and whether a click selects it.
 */
interface DataSourceInterface {
    @LayoutRes
    fun getLayout(): Int

    fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*>>

    val isSelectable: Boolean
}
