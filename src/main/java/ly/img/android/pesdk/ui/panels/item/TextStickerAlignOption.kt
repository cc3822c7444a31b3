/*
 * An alignment option whose icon tracks its alignment: each assignment to align replaces the
 * thumbnail with the left, center or right icon. In a Parcel the alignment follows the superclass
 * fields and is stored as its enum ordinal.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Paint
import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.text.R

/**
 * The text alignment option; its icon shows the current alignment.
 */
open class TextStickerAlignOption : TextStickerOption {
    var align: Paint.Align = Paint.Align.LEFT
        set(value) {
            field = value
            thumbnailSource = ImageSource.create(iconOf(value))
        }

    constructor(id: Int, align: Paint.Align) : super(id) {
        // Goes through the setter; the LEFT initializer sets no thumbnail by itself.
        this.align = align
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // Read back by ordinal in the order writeToParcel wrote it, e.g. 2 gives RIGHT.
        align = Paint.Align.values()[parcel.readInt()]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(align.ordinal)
    }

    companion object {
        @JvmField
        val CREATOR = creator { TextStickerAlignOption(it) }

        private fun iconOf(align: Paint.Align) = when (align) {
            Paint.Align.LEFT -> R.drawable.imgly_icon_option_align_left
            Paint.Align.CENTER -> R.drawable.imgly_icon_option_align_center
            Paint.Align.RIGHT -> R.drawable.imgly_icon_option_align_right
        }
    }
}
