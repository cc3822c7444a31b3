package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.AbstractItem

/**
 * Shows an item's thumbnail in the view `image` and its name in the view `title`; a layout may
 * leave out either of them.
 */
open class DefaultViewHolder(v: View) : DataSourceListAdapter.DataSourceViewHolder<AbstractItem>(v) {
    protected val imageView: ImageView? = v.findViewById(R.id.image)
    protected val labelView: TextView? = v.findViewById(R.id.title)

    override fun bindData(data: AbstractItem) {
        labelView?.text = data.name
        imageView?.showImageSource(data.thumbnailSource)
    }
}

private val thumbnailLoader = Executors.newFixedThreadPool(2) { Thread(it, "ItemThumbnail").apply { isDaemon = true } }
private val thumbnailCache = LruCache<ImageSource, Bitmap>(32)

/**
 * Shows the source in the view. Resource and state sources are drawn as drawables; others (files,
 * video frames) are decoded at the view's size on a worker thread, and shown if the view still
 * shows the same source then.
 */
internal fun ImageView.showImageSource(source: ImageSource?) {
    setTag(R.id.image, source)
    if (source == null) {
        setImageDrawable(null)
    } else if (source.hasResourceId() || source.isStateful) {
        setImageDrawable(source.drawable)
    } else {
        val cached = thumbnailCache.get(source)
        setImageBitmap(cached)
        if (cached == null) {
            val size = maxOf(width, height).takeIf { it > 0 } ?: 256
            thumbnailLoader.execute {
                val bitmap = source.getBitmap(size, size, true) ?: return@execute
                thumbnailCache.put(source, bitmap)
                post { if (getTag(R.id.image) === source) setImageBitmap(bitmap) }
            }
        }
    }
}
