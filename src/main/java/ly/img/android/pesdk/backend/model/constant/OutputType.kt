package ly.img.android.pesdk.backend.model.constant

/** Where a result is written. */
enum class OutputType {
    /** A temporary file in the cache directory. */
    TEMP,
    /** The uri that the host app supplied. */
    USER_URI,
    /** A new entry in the device gallery. */
    GALLERY_URI
}
