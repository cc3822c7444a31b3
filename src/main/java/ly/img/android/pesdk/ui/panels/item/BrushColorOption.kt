package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.view.View
import ly.img.android.pesdk.ui.brush.R

/**
 * The brush color option, showing the current brush color as a swatch.
 */
open class BrushColorOption : BrushOption {
    private var color: Int

    constructor(id: Int, color: Int) : super(id, R.string.pesdk_brush_button_color, null) {
        this.color = color
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        color = parcel.readInt()
    }

    /** Takes effect when the item is bound again. */
    fun setColor(color: Int) {
        this.color = color
    }

    override fun getLayout(): Int = R.layout.imgly_list_item_option_color

    override fun onBind(item: View) {
        super.onBind(item)
        item.showColorSwatch(color)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    companion object {
        @JvmField
        val CREATOR = creator { BrushColorOption(it) }
    }
}
