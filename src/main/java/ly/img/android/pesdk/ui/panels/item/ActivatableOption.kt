package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An option that is switched on or off; its view shows the state as activated.
 */
open class ActivatableOption : OptionItem {
    private var activated = false

    constructor(id: Int, @StringRes name: Int, @DrawableRes drawable: Int) : super(id, name, ImageSource.create(drawable))

    protected constructor(parcel: Parcel) : super(parcel) {
        activated = parcel.readInt() == 1
    }

    /** Takes effect when the item is bound again. */
    fun setActivated(activated: Boolean) {
        this.activated = activated
    }

    override val isSelectable: Boolean
        get() = false

    override fun onBind(item: View) {
        super.onBind(item)
        item.isActivated = activated
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (activated) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = creator { ActivatableOption(it) }
    }
}
