package ly.img.android.pesdk.backend.model.constant

/** How an overlay is blended onto the image; parcelled by ordinal, so keep the order. */
enum class BlendMode {
    NORMAL
}
