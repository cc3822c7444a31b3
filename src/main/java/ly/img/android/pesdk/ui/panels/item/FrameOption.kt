/*
 * Hands the id, name and thumbnail unchanged to OptionItem and keeps no fields of its own, so
 * writing and reading the parcel is left to OptionItem.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An option of the frame tool (replace, width, opacity).
 */
open class FrameOption : OptionItem {
    constructor(id: Int, @StringRes name: Int, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    constructor(id: Int, name: String?, thumbnailSource: ImageSource?) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Restores the FrameOption type on unparceling.
        @JvmField
        val CREATOR = creator { FrameOption(it) }
    }
}
