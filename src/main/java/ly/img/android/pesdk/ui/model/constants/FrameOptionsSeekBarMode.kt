package ly.img.android.pesdk.ui.model.constants

/**
 * What the slider of the frame option panel edits: the option [id] that opens the mode and the
 * slider's range.
 */
enum class FrameOptionsSeekBarMode(@JvmField val id: Int, @JvmField val min: Float, @JvmField val max: Float) {
    NONE(-1, 0f, 1f),
    /** The frame width, relative to the image. */
    WIDTH(3, 0.01f, 0.5f),
    OPACITY(4, 0f, 1f)
}
