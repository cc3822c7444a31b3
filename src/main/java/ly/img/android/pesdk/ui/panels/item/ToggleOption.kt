/*
 * Describes a list option that cannot be selected, and that sets the item's enabled state on its
 * child views when it is bound to a view. One of several constructors fixes the enabled flag and
 * the layout resource; only the flag can change afterwards, through setEnabled. Both values are
 * written to a Parcel after the superclass's fields and read back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.utils.ViewUtils.eachChild

/**
 * An option item whose child views follow its enabled state.
 */
open class ToggleOption : OptionItem {
    /**
     * Read only at bind time, so a change shows on the next onBind.
     */
    protected var enabledFlag = true
    private val layoutRes: Int

    /**
     * JvmOverloads gives Java callers forms without enabled and layoutRes, which default to
     * enabled and the quick option layout.
     */
    @JvmOverloads
    constructor(id: Int, name: Int, imageSource: ImageSource, enabled: Boolean = true,
                @LayoutRes layoutRes: Int = R.layout.imgly_list_item_quick_option)
            : super(id, name, imageSource) {
        this.enabledFlag = enabled
        this.layoutRes = layoutRes
    }

    @JvmOverloads
    constructor(id: Int, name: String, imageSource: ImageSource, enabled: Boolean = true,
                @LayoutRes layoutRes: Int = R.layout.imgly_list_item_quick_option)
            : super(id, name, imageSource) {
        this.enabledFlag = enabled
        this.layoutRes = layoutRes
    }

    /**
     * Wraps the drawable resource with ImageSource.create and delegates to the String-name
     * constructor.
     */
    @JvmOverloads
    constructor(id: Int, @DrawableRes drawable: Int, enabled: Boolean = true,
                @LayoutRes layoutRes: Int = R.layout.imgly_list_item_quick_option)
            : this(id, "", ImageSource.create(drawable), enabled, layoutRes)

    @JvmOverloads
    constructor(id: Int, name: Int, @DrawableRes drawable: Int, enabled: Boolean = true,
                @LayoutRes layoutRes: Int = R.layout.imgly_list_item_quick_option)
            : this(id, name, ImageSource.create(drawable), enabled, layoutRes)

    @JvmOverloads
    constructor(id: Int, name: String, @DrawableRes drawable: Int, enabled: Boolean = true,
                @LayoutRes layoutRes: Int = R.layout.imgly_list_item_quick_option)
            : this(id, name, ImageSource.create(drawable), enabled, layoutRes)

    /**
     * Sets whether the child views of this item are enabled
     */
    open fun setEnabled(enabled: Boolean) {
        // Only stores the flag; views that are already bound keep their state until onBind runs
        // again.
        enabledFlag = enabled
    }

    @LayoutRes
    override fun getLayout(): Int = layoutRes

    override val isSelectable: Boolean
        get() = false

    override fun onBind(item: View) {
        super.onBind(item)
        // Runs after super.onBind, so these settings replace any focus or enabled state the
        // superclass bind gave the children.
        item.eachChild {
            it.isFocusable = false
            it.isEnabled = enabledFlag
        }
    }

    /**
     * The order must match the Parcel constructor: superclass data, then enabled as 1 or 0, then
     * the layout.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (enabledFlag) 1 else 0)
        dest.writeInt(this.layoutRes)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // Any value other than 1 reads as disabled.
        this.enabledFlag = parcel.readInt() == 1
        this.layoutRes = parcel.readInt()
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToggleOption> = object : Parcelable.Creator<ToggleOption> {
            override fun createFromParcel(source: Parcel): ToggleOption = ToggleOption(source)
            override fun newArray(size: Int): Array<ToggleOption?> = arrayOfNulls(size)
        }
    }
}
