package ly.img.android.sdk.config

/** The quick actions an audio or video clip tool shows. */
enum class CanvasAction {
    DELETE,
    PLAY_PAUSE
}
