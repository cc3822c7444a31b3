package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A tool of the main menu; its id is the id of the tool's panel.
 */
open class ToolItem : AbstractIdItem {
    constructor(id: String, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: String, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_tool

    override val isSelectable: Boolean
        get() = false

    companion object {
        @JvmField
        val CREATOR = creator { ToolItem(it) }
    }
}
