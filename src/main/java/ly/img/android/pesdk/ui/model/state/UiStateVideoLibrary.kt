package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The clip category the video library shows, kept while the library is closed.
 */
class UiStateVideoLibrary : ImglyState() {
    var selectedCategory: Int = 0
}
