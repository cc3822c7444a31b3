package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem

/** A category of audio clips. */
class AudioClipCategory(
    var identifier: String? = null,
    var name: String? = null,
    var thumbnailURI: UriValue? = null,
    var items: Array<AudioClip>? = null
)

/** An audio clip from [audioURI], with the title and artist to show. */
class AudioClip(
    var identifier: String? = null,
    var title: String? = null,
    var artist: String? = null,
    var audioURI: UriValue? = null,
    var thumbnailURI: UriValue? = null
) {
    private val id: String
        get() = identifier ?: throw RuntimeException("Audio clip must have an identifier")

    /** The asset that plays the clip. */
    val nativeAsset: AudioTrackAsset
        get() {
            val uri = audioURI?.uri ?: throw RuntimeException("Audio clip $identifier has no audioURI")
            return AudioTrackAsset(id, AudioSource.create(VideoSource.create(uri)), title, artist)
        }

    /** The list entry that selects the clip. */
    val nativeItem: AudioTrackItem
        get() = AudioTrackItem(id, title, thumbnailURI?.uri?.let { ImageSource.create(it) })
}
