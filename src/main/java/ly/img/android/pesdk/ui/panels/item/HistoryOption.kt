package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.DrawableRes

/**
 * The undo or redo button of a quick option bar, enabled while a step in its direction exists.
 */
open class HistoryOption : ToggleOption {
    constructor(id: Int, @DrawableRes drawable: Int, enabled: Boolean) : super(id, drawable, enabled)

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = creator { HistoryOption(it) }
    }
}
