package ly.img.android.pesdk.kotlin_extension

/** How [drawImage] places an image in its rect. */
enum class ImageDrawMode {
    /** Stretched to fill the whole rect. */
    FIT,
    /** Its aspect kept, as large as fits, centred in the rect. */
    CENTER
}
