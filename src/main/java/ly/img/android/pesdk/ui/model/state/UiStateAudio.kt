package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem

/**
 * What the audio gallery shows: its selected category and the track chosen in it.
 */
class UiStateAudio : ImglyState() {
    var selectedCategory: Int = 0

    var selectedAudioTrack: AudioTrackItem? = null
}
