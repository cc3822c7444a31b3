package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.view.View
import ly.img.android.pesdk.ui.sticker.R

/**
 * A sticker color option (solid or colorized), showing the sticker's current color as a swatch.
 */
open class StickerColorOption : StickerOption {
    private var color: Int
    private var dirty = true

    constructor(id: Int, color: Int) : super(id, R.string.pesdk_sticker_button_color, null) {
        this.color = color
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        color = parcel.readInt()
    }

    fun setColor(color: Int) {
        if (this.color != color) dirty = true
        this.color = color
    }

    /** Marks the swatch as out of date, so the next bind draws it anew. */
    fun setDirtyFlag(dirty: Boolean) {
        this.dirty = dirty
    }

    override fun getLayout(): Int = R.layout.imgly_list_item_option_color

    override fun onBind(item: View) {
        super.onBind(item)
        if (dirty || item.getTag(R.id.image) != color) {
            item.showColorSwatch(color)
            item.setTag(R.id.image, color)
            dirty = false
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    companion object {
        @JvmField
        val CREATOR = creator { StickerColorOption(it) }
    }
}
