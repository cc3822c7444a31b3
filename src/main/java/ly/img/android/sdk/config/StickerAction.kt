package ly.img.android.sdk.config

/** The options the sticker tool offers for a selected sticker. */
enum class StickerAction {
    REPLACE,
    OPACITY,
    COLOR,
    STRAIGHTEN,
    BRIGHTNESS,
    CONTRAST,
    SATURATION,
    DURATION,
    REMOVE_BACKGROUND
}
