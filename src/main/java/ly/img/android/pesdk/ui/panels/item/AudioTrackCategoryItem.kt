/*
 * Describes a selectable category of audio tracks, which holds its tracks in a DataSourceArrayList
 * and picks a layout when it is built. Constructors that take a preview source use the category
 * layout. Those without one use a built-in audio icon and the icon layout. Parcelling writes the
 * base fields, then the track list, then the layout id, and the parcel constructor reads them back
 * in that same order. Two items are equal when their id and track lists match, and the hash
 * depends on the list alone.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.LayoutRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.utils.DataSourceArrayList

open class AudioTrackCategoryItem : AbstractIdItem {
    protected val data: DataSourceArrayList<AudioTrackItem>
    @get:LayoutRes
    private val layout: Int
    override fun getLayout() = layout

    /**
     * Get the data objects that this class object was created for.
     *
     * @param T the [AbstractAsset] type that the ConfigMap has to have
     * @param configMap the ConfigMap from where to try to get the data
     * @return the data objects at this position.
     */
    override fun <T : AbstractAsset> getData(configMap: ConfigMap<T>): T {
        // Adds nothing, the lookup is left entirely to the base class.
        return super.getData(configMap)
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it alter this
     * item's tracks.
     */
    val audioTrackList: ArrayList<AudioTrackItem>
        get() = data

    constructor(id: String, name: Int, previewSource: ImageSource?, data: List<AudioTrackItem>) : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layout = R.layout.imgly_list_item_audio_category
    }

    /**
     * The vararg tracks are gathered with listOf before they are stored, and the same is done in
     * the other vararg constructors.
     */
    constructor(id: String, name: Int, previewSource: ImageSource?, vararg data: AudioTrackItem) : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layout = R.layout.imgly_list_item_audio_category
    }


    constructor(id: String, name: String, previewSource: ImageSource?, data: List<AudioTrackItem>) : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layout = R.layout.imgly_list_item_audio_category
    }

    constructor(id: String, name: String, previewSource: ImageSource?, vararg data: AudioTrackItem) : super(id, name, previewSource) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layout = R.layout.imgly_list_item_audio_category
    }

    /**
     * With no preview given, the built-in audio category icon is passed to the base class and the
     * icon variant of the layout is used.
     */
    constructor(id: String, name: Int, data: List<AudioTrackItem>) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layout = R.layout.imgly_list_item_audio_category_icon
    }

    constructor(id: String, name: Int, vararg data: AudioTrackItem) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layout = R.layout.imgly_list_item_audio_category_icon
    }

    constructor(id: String, name: String, data: List<AudioTrackItem>) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layout = R.layout.imgly_list_item_audio_category_icon
    }

    constructor(id: String, name: String, vararg data: AudioTrackItem) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layout = R.layout.imgly_list_item_audio_category_icon
    }

    override val isSelectable: Boolean
        get() = true

    /**
     * Both id and the full track list have to match, so two categories with the same id but
     * different tracks are not equal.
     */
    override fun equals(`object`: Any?): Boolean {
        if (`object` is AudioTrackCategoryItem) {
            return id == `object`.id && data == `object`.data
        }
        return false
    }

    override fun hashCode(): Int {
        // Uses only the track list, which stays consistent with equals because equal items always
        // have equal lists.
        return data.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This write order has to match the reads in the parcel constructor: base fields, then the
        // list, then the layout id.
        super.writeToParcel(dest, flags)
        dest.writeParcelable(data, flags)
        dest.writeInt(layout)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // The list is read with AudioTrackItem's class loader, and a null read throws through the
        // !! operator.
        data = parcel.readParcelable<DataSourceArrayList<AudioTrackItem>>(AudioTrackItem::class.java.classLoader)!!
        layout = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrackCategoryItem> = object : Parcelable.Creator<AudioTrackCategoryItem> {
            override fun createFromParcel(source: Parcel): AudioTrackCategoryItem {
                return AudioTrackCategoryItem(source)
            }

            override fun newArray(size: Int): Array<AudioTrackCategoryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
