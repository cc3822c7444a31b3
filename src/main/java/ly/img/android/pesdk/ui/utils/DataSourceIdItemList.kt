package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A [DataSourceArrayList] of [AbstractIdItem]s that finds its items by id.
 */
open class DataSourceIdItemList<T> : DataSourceArrayList<T>() {

    /**
     * The first item with the id, or null. With [recursive], the items of the categories in the
     * list are searched too, after the list itself.
     */
    @JvmOverloads
    fun findById(id: String?, recursive: Boolean = false): T? {
        @Suppress("UNCHECKED_CAST")
        return findIn(this, id, recursive) as T?
    }

    /** Like [findById], for a caller that names the item type it expects. */
    @JvmName("findByIdAs")
    fun <X> findById(id: String?, recursive: Boolean = false): X? {
        @Suppress("UNCHECKED_CAST")
        return findIn(this, id, recursive) as X?
    }

    private fun findIn(list: List<*>, id: String?, recursive: Boolean): Any? {
        list.firstOrNull { it is AbstractIdItem && it.id == id }?.let { return it }
        if (recursive) {
            for (item in list) {
                val subList = when (item) {
                    is StickerCategoryItem -> item.stickerList
                    is AudioTrackCategoryItem -> item.audioTrackList
                    is VideoClipCategoryItem -> item.getVideoClipList()
                    else -> null
                } ?: continue
                findIn(subList, id, true)?.let { return it }
            }
        }
        return null
    }

    companion object {
        @JvmField
        val CREATOR = DataSourceArrayList.creator { DataSourceIdItemList<Any?>() }
    }
}
