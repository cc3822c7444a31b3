package ly.img.android.pesdk.backend.model.constant

/** The file format of an export; [AUTO] is resolved from the source before use. */
enum class ExportFormat(private val fileExtension: String?) {
    AUTO(null),
    IMAGE_JPEG(".jpg"),
    IMAGE_PNG(".png"),
    VIDEO_MP4(".mp4");

    /** The file name suffix with its dot, e.g. ".png"; null for [AUTO]. */
    fun getFileExtension(): String? = fileExtension
}
