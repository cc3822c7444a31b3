package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The text tool's choices that new texts start with.
 */
class UiStateText : ImglyState() {
    private var alignment: Paint.Align? = null

    /** The alignment last chosen, or the configured default before any choice. */
    var textAlignment: Paint.Align
        get() = alignment ?: getSettingsModel(UiConfigText::class.java).getDefaultTextAlignment()
        set(value) {
            alignment = value
        }
}
