package ly.img.android.sdk.config

/** How a sticker can be colored: not at all, with one solid color, colorized, or by adjustments. */
enum class TintMode {
    NONE,
    SOLID,
    COLORIZED,
    ADJUSTMENTS
}
