package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.R

/**
 * The entry of the sticker category list that adds a personal sticker from the gallery.
 */
open class PersonalStickerAddItem : AbstractIdItem {
    constructor() : super(ID, R.string.pesdk_sticker_button_add, ImageSource.create(R.drawable.imgly_icon_add))

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_sticker_category

    override val isSelectable: Boolean
        get() = false

    companion object {
        const val ID = "imgly_sticker_personal_add"

        @JvmField
        val CREATOR = creator { PersonalStickerAddItem(it) }
    }
}
