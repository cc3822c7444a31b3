/*
 * Holds the adjustment tool's configuration as a settings object that can travel in a Parcel: the
 * ordered adjustments the tool lists, and its quick option bar. Both lists are declared through
 * value(...) delegates of ImglySettings, so the lists built below are the defaults, and a parcel
 * given to the constructor is handed on to ImglySettings. CREATOR rebuilds the object from a
 * parcel through that same constructor, and clone goes through the base class.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.adjustment.R
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel
import ly.img.android.pesdk.ui.panels.item.AdjustOption
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.ui.R as UiR

/**
 * Configures the adjustment tool: the values it offers and its quick options. The ids are the
 * option ids of [AdjustmentToolPanel].
 */
class UiConfigAdjustment(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Options show in the order they are added, reset first and then the twelve adjustments; each
     * pairs an AdjustmentToolPanel option id with its button label and passes null as the third
     * argument.
     */
    var optionList: DataSourceArrayList<AdjustOption> by value(
        DataSourceArrayList<AdjustOption>().apply {
            add(AdjustOption(AdjustmentToolPanel.OPTION_RESET, R.string.pesdk_adjustments_button_reset, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_BRIGHTNESS, R.string.pesdk_adjustments_button_brightness, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_CONTRAST, R.string.pesdk_adjustments_button_contrast, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_SATURATION, R.string.pesdk_adjustments_button_saturation, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_CLARITY, R.string.pesdk_adjustments_button_clarity, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_SHADOW, R.string.pesdk_adjustments_button_shadows, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_HIGHLIGHT, R.string.pesdk_adjustments_button_highlights, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_EXPOSURE, R.string.pesdk_adjustments_button_exposure, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_GAMMA, R.string.pesdk_adjustments_button_gamma, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_BLACKS, R.string.pesdk_adjustments_button_blacks, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_WHITES, R.string.pesdk_adjustments_button_whites, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_TEMPERATURE, R.string.pesdk_adjustments_button_temperature, null))
            add(AdjustOption(AdjustmentToolPanel.OPTION_SHARPNESS, R.string.pesdk_adjustments_button_sharpness, null))
        }
    )

    /** Undo and redo at the end of the bar. */
    var quickOptionList: DataSourceArrayList<OptionItem> by value(
        DataSourceArrayList<OptionItem>().apply {
            // The space fill item is added before the two history options, so they follow it in
            // the bar; both history options start with false, and their icons come from the shared
            // UI module's resources (UiR), not this module's R.
            add(SpaceFillItem(1))
            add(HistoryOption(AdjustmentToolPanel.OPTION_UNDO, UiR.drawable.imgly_icon_undo, false))
            add(HistoryOption(AdjustmentToolPanel.OPTION_REDO, UiR.drawable.imgly_icon_redo, false))
        }
    )

    /**
     * Returns false whatever the two lists hold.
     */
    override fun hasChanges(): Boolean = false

    override fun clone(): Any = super.clone()

    companion object {
        // @JvmField exposes CREATOR as the static field that Android's Parcelable lookup reads by
        // name.
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigAdjustment> {
            override fun createFromParcel(source: Parcel) = UiConfigAdjustment(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigAdjustment>(size)
        }
    }
}
