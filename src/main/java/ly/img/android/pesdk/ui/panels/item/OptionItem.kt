package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A button of a tool's option list, told apart from the others by its [id].
 */
open class OptionItem : AbstractItem {
    val id: Int

    constructor(id: Int, @StringRes name: Int, thumbnailSource: ImageSource?) : super(name, thumbnailSource) {
        this.id = id
    }

    constructor(id: Int, name: String?, thumbnailSource: ImageSource?) : super(name, thumbnailSource) {
        this.id = id
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        id = parcel.readInt()
    }

    @LayoutRes
    override fun getLayout(): Int = R.layout.imgly_list_item_option

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(id)
    }

    companion object {
        /** Id of the items that only take space. */
        const val NO_ID = -1

        @JvmField
        val CREATOR = creator { OptionItem(it) }

        /** The image of a drawable resource, none for 0. */
        internal fun icon(drawable: Int): ImageSource? = if (drawable != 0) ImageSource.create(drawable) else null
    }
}
