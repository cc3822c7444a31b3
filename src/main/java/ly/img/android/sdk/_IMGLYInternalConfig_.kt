package ly.img.android.sdk

/**
 * Build-time configuration values of the PhotoEditor Lib.
 */
internal object _IMGLYInternalConfig_ {
    /**
     * The version Name of the PhotoEditor Lib.
     * This could be useful to identify it on your Bugtracking System or Crashlytics
     */
    @Suppress("MemberVisibilityCanPrivate")
    @JvmField
    val versionName = "10.4.0"

    /**
     * License paths are empty strings here; any value other than empty is not read in this file.
     */
    @JvmField
    val pesdkLicensePath = ""
    @JvmField
    val vesdkLicensePath = ""
}
