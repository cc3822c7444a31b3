package ly.img.android.pesdk.backend.model.constant

/** When the editor renders an export on accept. */
enum class OutputMode {
    /** Always render the result. */
    EXPORT_ALWAYS,
    /** Never render: only the settings list is handed back. */
    EXPORT_ONLY_SETTINGS_LIST,
    /** Render only when the source was changed by some operation. */
    EXPORT_IF_NECESSARY
}
