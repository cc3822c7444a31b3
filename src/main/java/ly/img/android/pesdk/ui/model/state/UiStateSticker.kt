package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The sticker category the sticker tool shows, kept while the tool is closed.
 */
class UiStateSticker : ImglyState() {
    var selectedCategory: Int = 0
}
