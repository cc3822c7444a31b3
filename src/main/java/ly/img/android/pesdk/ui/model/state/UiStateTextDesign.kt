package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The text design tool's choices that new text designs start with.
 */
class UiStateTextDesign : ImglyState() {
    private var textColor: Int? = null
    private var layoutId: String? = null

    /** The color last used, or the configured default before any. */
    val latestUsedTextColor: Int
        get() = textColor ?: getSettingsModel(UiConfigTextDesign::class.java).getDefaultTextColor()

    /** The id of the layout last used, or the configured default before any. */
    var latestUsedLayoutId: String
        get() = layoutId ?: getSettingsModel(UiConfigTextDesign::class.java).getDefaultLayout()
        set(value) {
            layoutId = value
        }

    fun setTextColor(color: Int) {
        textColor = color
    }
}
