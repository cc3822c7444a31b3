package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R

/**
 * An audio track of an audio category; its id is the id of its audio track asset.
 */
open class AudioTrackItem : AbstractIdItem {
    @JvmOverloads
    constructor(id: String, name: String? = null, thumbnailSource: ImageSource? = null) : super(id, name, thumbnailSource)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout(): Int = R.layout.imgly_list_item_audio_track

    companion object {
        @JvmField
        val CREATOR = creator { AudioTrackItem(it) }
    }
}
