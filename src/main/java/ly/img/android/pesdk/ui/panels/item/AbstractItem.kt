package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.StringRes
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder

/**
 * Base of the list items: a name (text or string resource) and a thumbnail, shown by default with
 * a [DefaultViewHolder].
 */
abstract class AbstractItem : DataSourceInterface, Parcelable {
    @StringRes
    private var nameRes: Int = 0
    private var nameText: String? = null

    /** The name; a string resource name is read from the app's resources. */
    var name: String?
        get() = nameText ?: if (nameRes != 0) PESDK.getAppResource().getString(nameRes) else null
        set(value) {
            nameText = value
            nameRes = 0
        }

    var thumbnailSource: ImageSource? = null

    @JvmOverloads
    constructor(name: String?, thumbnailSource: ImageSource? = null) {
        this.nameText = name
        this.thumbnailSource = thumbnailSource
    }

    @JvmOverloads
    constructor(@StringRes name: Int, thumbnailSource: ImageSource? = null) {
        this.nameRes = name
        this.thumbnailSource = thumbnailSource
    }

    protected constructor(parcel: Parcel) {
        nameRes = parcel.readInt()
        nameText = parcel.readString()
        thumbnailSource = parcel.readParcelable(ImageSource::class.java.classLoader)
    }

    override val isSelectable: Boolean
        get() = true

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*>> =
        DefaultViewHolder::class.java

    /** Called after the item was bound into [item], to adjust the item view to its state. */
    open fun onBind(item: View) {}

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(nameRes)
        dest.writeString(nameText)
        dest.writeParcelable(thumbnailSource, flags)
    }

    override fun describeContents() = 0
}

/** The Parcelable creator of an item class, made from its parcel constructor. */
internal inline fun <reified T : AbstractItem> creator(crossinline create: (Parcel) -> T): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = create(source)
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
