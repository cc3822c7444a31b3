package ly.img.android.pesdk.ui.panels.item

import android.graphics.Color
import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.ui.R

/**
 * The color list entry that takes its color from the image with the pipette. It keeps the last
 * picked color and the image position it was picked at.
 */
open class ColorPipetteItem : ColorItem {
    private var pipetteX = Float.NaN
    private var pipetteY = Float.NaN

    @JvmOverloads
    constructor(@StringRes name: Int = R.string.pesdk_common_title_pipettableColor) : super(name, ColorAsset(Color.WHITE))

    protected constructor(parcel: Parcel) : super(parcel) {
        pipetteX = parcel.readFloat()
        pipetteY = parcel.readFloat()
    }

    /** Records the color picked at the image position x, y. */
    fun setPipetteColor(color: Int, x: Float, y: Float) {
        data = ColorAsset(color)
        pipetteX = x
        pipetteY = y
    }

    fun hasLastPipettePosition() = !pipetteX.isNaN() && !pipetteY.isNaN()

    fun getPipettePositionX() = pipetteX

    fun getPipettePositionY() = pipetteY

    override fun getLayout(): Int = R.layout.imgly_list_item_color_pipette

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeFloat(pipetteX)
        dest.writeFloat(pipetteY)
    }

    companion object {
        @JvmField
        val CREATOR = creator { ColorPipetteItem(it) }
    }
}
