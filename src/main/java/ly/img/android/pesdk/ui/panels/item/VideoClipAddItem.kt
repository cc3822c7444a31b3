/*
 * A fixed, unnamed library entry with the add icon and its own row layout, identified by the
 * constant ID; it can't be selected.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.video_library.R

/**
 * The entry of the video library that adds videos from the gallery.
 */
open class VideoClipAddItem : AbstractIdItem {
    /**
     * The cast makes null match the String? name parameter.
     */
    constructor() : super(ID, null as String?, ImageSource.create(R.drawable.imgly_icon_add))

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_video_add

    override val isSelectable: Boolean
        get() = false

    companion object {
        const val ID = "imgly_video_clip_add"

        @JvmField
        val CREATOR = creator { VideoClipAddItem(it) }
    }
}
