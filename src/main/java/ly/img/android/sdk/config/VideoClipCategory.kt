package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.panels.item.VideoClipItem

/** A category of video clips that can be added to a composition. */
class VideoClipCategory(
    var identifier: String? = null,
    var name: String? = null,
    var thumbnailURI: UriValue? = null,
    var items: Array<VideoClip>? = null
)

/** A video clip from [videoURI]. */
class VideoClip(
    var identifier: String? = null,
    var videoURI: UriValue? = null,
    var thumbnailURI: UriValue? = null
) {
    /** The list entry that adds the clip; without a thumbnail it shows a frame of the video. */
    val nativeItem: VideoClipItem
        get() {
            val uri = videoURI?.uri ?: throw RuntimeException("Video clip $identifier has no videoURI")
            return VideoClipItem(identifier, VideoSource.create(uri), thumbnailURI?.uri?.let { ImageSource.create(it) })
        }
}
