/*
 * A ColorItem that only swaps in its own list row layout; its name is a string resource or plain
 * text, and it can be rebuilt from a Parcel.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.ui.text_design.R

/**
 * A color of the text design tool's color list, shown above the keyboard.
 */
open class TextDesignColorItem : ColorItem {
    constructor(@StringRes name: Int, data: ColorAsset) : super(name, data)

    constructor(name: String?, data: ColorAsset) : super(name, data)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_text_design_color

    companion object {
        /**
         * Exposed as a static field so that Android's Parcelable machinery can find it.
         */
        @JvmField
        val CREATOR = creator { TextDesignColorItem(it) }
    }
}
