package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.R

/**
 * An option of the sticker tool, named by its id alone; the id gives its label and icon.
 */
open class StickerOption : OptionItem {
    constructor(id: Int) : super(id, LABELS[id]?.first ?: 0, icon(LABELS[id]?.second ?: 0))

    protected constructor(id: Int, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = creator { StickerOption(it) }

        /** Label and icon of each option id of the sticker option panel. */
        private val LABELS = mapOf(
            5 to (R.string.pesdk_sticker_button_straighten to R.drawable.imgly_icon_option_straighten),
            10 to (R.string.pesdk_sticker_button_contrast to R.drawable.imgly_icon_option_contrast),
            11 to (R.string.pesdk_sticker_button_saturation to R.drawable.imgly_icon_option_saturation),
            12 to (R.string.pesdk_sticker_button_brightness to R.drawable.imgly_icon_option_brightness),
            13 to (ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_button_opacity to R.drawable.imgly_icon_option_opacity),
            14 to (ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_button_replace to R.drawable.imgly_icon_replace),
            16 to (R.string.pesdk_sticker_button_duration to R.drawable.imgly_icon_option_duration)
        )
    }
}
