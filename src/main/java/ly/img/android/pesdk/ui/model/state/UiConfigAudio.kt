/*
 * Holds the audio editor's UI settings: a quick option list with default items and an id-indexed
 * collection of audio track lists, both stored through ImglySettings ValueImp delegates. Callers
 * change either list through the setter functions, which replace the list's content in place
 * rather than assigning a new list object. The settings are gated on the audio license feature,
 * always report no changes and no non-defaults, and are rebuilt from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Settings for the audio UI configuration.
 */
open class UiConfigAudio(parcel: Parcel? = null) : ImglySettings(parcel) {
    /**
     * Event IDs.
     * Use Event Ids to observe variable changes see [ImglySettings.ValueImp].
     */
    object Event {
        private const val CLASS = "UiConfigAudioComposition"

        const val CONFIG_DIRTY: String = "$CLASS.CONFIG_DIRTY"
    }

    /**
     * The default holds the delete quick option (id 1) and the play/pause toggle (id 0) in
     * separate groups, which SpaceItem.fillListSpacedByGroups writes into the new list with space
     * items between them.
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
        DataSourceArrayList<OptionItem>().also {
            // Quick options grouped and separated by space items
            SpaceItem.fillListSpacedByGroups(
                list = it,
                groups = listOf(
                    listOf(
                        QuickOptionItem(
                            1,
                            R.string.pesdk_editor_title_name,
                            ImageSource.create(R.drawable.imgly_icon_delete)
                        )
                    ),
                    listOf(
                        ToggleOption(
                            0,
                            R.string.pesdk_editor_title_name,
                            ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                        )
                    ),
                    emptyList()
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        emptyArray(),
        null,
        null,
        null,
        null,
        null
    )
        /**
         * With the setter private, outside code changes the list only through setQuickOptionList,
         * which keeps the same list instance.
         */
        private set
    private var audioTrackListsValue: DataSourceIdItemList<AbstractIdItem> by ValueImp(
        DataSourceIdItemList<AbstractIdItem>(),
        DataSourceIdItemList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        emptyArray(),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * Exposes the privately delegated list as read-only; its content can still be changed through
     * set.
     */
    val audioTrackLists: DataSourceIdItemList<AbstractIdItem>
        get() = audioTrackListsValue

    /**
     * Replaces the content of the quick option list.
     */
    fun setQuickOptionList(quickOptionList: List<OptionItem>) {
        this.quickOptionList.set(quickOptionList)
    }

    /**
     * Wraps the varargs in a List so both overloads go through the same set call.
     */
    fun setQuickOptionList(vararg quickOptions: OptionItem) {
        quickOptionList.set(listOf(*quickOptions))
    }

    fun setAudioTrackLists(value: List<AbstractIdItem>) {
        audioTrackLists.set(value)
    }

    fun setAudioTrackLists(vararg value: AbstractIdItem) {
        audioTrackLists.set(listOf(*value))
    }

    /**
     * Looks up an audio track list by its id with findById, giving null when nothing matches.
     */
    fun getAudioTrackList(id: String?): AbstractIdItem? {
        return audioTrackLists.findById(id)
    }

    /**
     * These settings are allowed only when the license includes Feature.AUDIO.
     */
    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.AUDIO)

    /**
     * Always false, whatever the lists contain.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * Always false, even after the default lists have been replaced.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, where Android's Parcelable mechanism looks
         * for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigAudio> =
            object : Parcelable.Creator<UiConfigAudio> {
                override fun newArray(size: Int): Array<UiConfigAudio?> {
                    return arrayOfNulls(size)
                }

                // Passes the parcel to the constructor, which hands it on to ImglySettings.
                override fun createFromParcel(source: Parcel): UiConfigAudio {
                    return UiConfigAudio(source)
                }
            }
    }
}
