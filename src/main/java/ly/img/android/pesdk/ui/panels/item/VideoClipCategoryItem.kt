/*
 * Groups a list of VideoClipItem entries under an id, a name and a cover image, so they can be
 * shown as one selectable category in a list. Constructors that take a preview source use the
 * category layout. Those without one use a built-in category icon and the icon layout. List and
 * vararg forms both load the clips into a new DataSourceArrayList through set. Equality depends on
 * the id and the clip list, and the hash on the clip list alone. Parceling writes the list and
 * then the layout after the superclass fields, and reads them back in that order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.video_library.R
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Simple [AbstractIdItem] with a image source (Cover image) which contains a list of [VideoClipItem]
 */
open class VideoClipCategoryItem : AbstractIdItem {
    @LayoutRes
    private val layoutRes: Int

    /**
     * Holds the clips for every constructor; getVideoClipList returns this same object.
     */
    protected val data: DataSourceArrayList<VideoClipItem>


    constructor(id: String, @StringRes name: Int, previewSource: ImageSource?,
                data: List<VideoClipItem>)
            : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    constructor(id: String, @StringRes name: Int, previewSource: ImageSource?,
                vararg data: VideoClipItem)
            : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        // The spread operator turns the vararg array into a List for set.
        this.data.set(listOf(*data))
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }


    constructor(id: String, name: String, previewSource: ImageSource?,
                data: List<VideoClipItem>)
            : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    constructor(id: String, name: String, previewSource: ImageSource?,
                vararg data: VideoClipItem)
            : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutRes = R.layout.imgly_list_item_video_clip_category
    }

    /**
     * With no preview given, the fixed category icon is used as the image, together with the icon
     * layout set below.
     */
    constructor(id: String, @StringRes name: Int, data: List<VideoClipItem>)
            : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(id: String, @StringRes name: Int, vararg data: VideoClipItem)
            : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(id: String, name: String, data: List<VideoClipItem>)
            : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(id: String, name: String, vararg data: VideoClipItem)
            : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutRes = R.layout.imgly_list_item_video_clip_category_icon
    }

    /**
     * Only delegates to the superclass implementation.
     */
    override fun <T : AbstractAsset> getData(configMap: ConfigMap<T>): T? = super.getData(configMap)

    /**
     * This is a cast, not a copy: edits to the returned list change this item's clips and so its
     * equality and hash.
     */
    fun getVideoClipList(): ArrayList<VideoClipItem> = data as ArrayList<VideoClipItem>

    override fun equals(other: Any?): Boolean =
            other is VideoClipCategoryItem && id == other.id && data == other.data

    /**
     * Uses only data, which stays consistent with equals: two items with the same clips but
     * different ids are unequal yet share a hash.
     */
    override fun hashCode(): Int {
        return data.hashCode()
    }

    @LayoutRes
    override fun getLayout(): Int = layoutRes

    override val isSelectable: Boolean
        get() = true

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must come before the layout int to match the read order in the Parcel constructor.
        dest.writeParcelable(data, flags)
        dest.writeInt(layoutRes)
    }

    override fun describeContents() = 0

    protected constructor(parcel: Parcel) : super(parcel) {
        @Suppress("UNCHECKED_CAST")
        data = parcel.readParcelable<Parcelable>(VideoClipItem::class.java.classLoader)!! as DataSourceArrayList<VideoClipItem>
        layoutRes = parcel.readInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoClipCategoryItem> = object : Parcelable.Creator<VideoClipCategoryItem> {
            override fun createFromParcel(source: Parcel): VideoClipCategoryItem =
                    VideoClipCategoryItem(source)

            override fun newArray(size: Int): Array<VideoClipCategoryItem?> = arrayOfNulls(size)
        }
    }
}
