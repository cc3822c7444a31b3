package ly.img.android.sdk.config

/** The quick actions the sticker tool shows over the canvas. */
enum class StickerCanvasAction {
    ADD,
    DELETE,
    FLIP,
    BRINGTOFRONT,
    UNDO,
    REDO
}
