/*
 * Holds the settings of the sprite duration UI module, whose one property is the list of quick
 * options shown over the trim view. An instance is built with no parcel for the default list, or
 * restored from a Parcel through the companion CREATOR, which calls the parcel constructor.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * [ImglySettings] of the sprite duration ui module.
 */
class UiConfigSpriteDuration @JvmOverloads constructor(parcel: Parcel? = null) :
    ImglySettings(parcel) {

    /**
     * The quick option items of the trim view: an empty group, a play/pause toggle and undo/redo.
     */
    var quickOptionListTrimView: DataSourceArrayList<OptionItem> by value(
        DataSourceArrayList<OptionItem>().also {
            // Fills the list from three groups: an empty first group, a play/pause toggle with id
            // 0, and undo and redo history options with ids 1 and 2.
            SpaceItem.fillListSpacedByGroups(
                list = it,
                groups = listOf(
                    listOf(),
                    listOf(
                        ToggleOption(
                            0,
                            R.string.pesdk_editor_title_name,
                            ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                        )
                    ),
                    listOf(
                        HistoryOption(
                            1,
                            R.drawable.imgly_icon_undo,
                            false
                        ), HistoryOption(
                            2,
                            R.drawable.imgly_icon_redo,
                            false
                        )
                    )
                )
            )
        },
        RevertStrategy.PRIMITIVE,
        true
    )
        /**
         * Outside code can read the list but cannot assign a new one.
         */
        private set

    /**
     * Returns false unconditionally, so this object never reports changes, whatever the list
     * holds.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * Returns false unconditionally, so this object never reports non-default values, even if the
     * list differs from its default.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    /**
     * Makes clone public and leaves the copying to the superclass; callers must cast the Any
     * result.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * Creator to create and copy objects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSpriteDuration> =
            object : Parcelable.Creator<UiConfigSpriteDuration> {
                override fun newArray(len: Int): Array<UiConfigSpriteDuration?> {
                    // Gives an array of len nulls, as Parcelable.Creator requires.
                    return arrayOfNulls(len)
                }

                override fun createFromParcel(source: Parcel): UiConfigSpriteDuration {
                    // Reads the object back by passing the parcel to the primary constructor, so
                    // reading follows ImglySettings' parcel handling.
                    return UiConfigSpriteDuration(source)
                }
            }
    }
}
