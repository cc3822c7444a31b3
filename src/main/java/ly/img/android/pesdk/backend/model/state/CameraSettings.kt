/*
 * Holds the camera's configuration: whether the editor opens after a capture, the preview
 * background color, where captured photos go, and an optional GPS location provider class. The
 * output setters change the output type, folder, name and URI together and then dispatch
 * OUTPUT_PATH. CameraState.prepareOutputUri later reads these values to resolve the real URI. The
 * color setters write into the stored float array and dispatch BACKGROUND_COLOR. The location
 * provider class is created on first request and then reused.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.acs.GPSLocationProvider
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

@Suppress("DeprecatedCallableAddReplaceWith")
open class CameraSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
    /**
     * If set true, the camera opens the editor after a capture.
     */
    open var doOpenEditorAfterCapture: Boolean by ValueImp(true, Boolean::class.java)

    /**
     * RGBA floats in the range 0f to 1f, opaque black by default. The setter is private, so
     * changes go through setBackgroundRGBColor, which edits this array in place.
     */
    var backgroundColor by ValueImp(floatArrayOf(0f, 0f, 0f, 1f), FloatArray::class.java)
        private set

    /**
     * Only the class is stored here; getLocationProvider creates the instance.
     */
    private var gpsLocationProviderClass: Class<out GPSLocationProvider>? by ValueImp<Class<out GPSLocationProvider>?>(null, Class::class.java)

    /**
     * Defines the output
     */
    var outputFolder: String? by ValueImp(null, String::class.java)
    var outputName: String? by ValueImp(null, String::class.java)
    var outputUri: Uri? by ValueImp(null, Uri::class.java)
    /**
     * Chooses which of the fields above CameraState.prepareOutputUri uses. The setter is private,
     * so it changes only through the setOutputTo* methods.
     */
    var outputType: OutputType by ValueImp(OutputType.TEMP, OutputType::class.java)
        private set

    // region ---------------- deprecated  ----------------
    /**
     * @deprecated use doOpenEditorAfterCapture instead
     * @see CameraSettings.doOpenEditorAfterCapture
     */
    @Deprecated("use doOpenEditorAfterCapture instead", ReplaceWith("doOpenEditorAfterCapture"))
    var isOpenEditorAfterCapture: Boolean
        get() = doOpenEditorAfterCapture
        set(value) {
            doOpenEditorAfterCapture = value
        }
    // endregion


    internal object Event {
        /**
         * Event names are prefixed with the class, for example "CameraSettings.OUTPUT_PATH".
         */
        private const val CLASS = "CameraSettings"
        const val BACKGROUND_COLOR = "$CLASS.BACKGROUND_COLOR"
        const val OUTPUT_PATH = "$CLASS.OUTPUT_PATH"
    }

    /**
     * outputUri is cleared so an earlier user URI is not left next to the gallery type. The name
     * is later passed through SaveSettings.convertFileName in CameraState.prepareOutputUri.
     */
    @JvmOverloads
    open fun setOutputToGallery(folder: String = Environment.DIRECTORY_DCIM, name: String = "camera_<yyyy_MM_dd_HH_mm_ss>") {
        this.outputFolder = folder
        this.outputName = name
        this.outputType = OutputType.GALLERY_URI
        this.outputUri = null
        dispatchEvent(Event.OUTPUT_PATH)
    }

    /**
     * Folder and name keep their values; only the type and the URI are reset.
     */
    open fun setOutputToTemp() {
        this.outputType = OutputType.TEMP
        this.outputUri = null
        dispatchEvent(Event.OUTPUT_PATH)
    }

    open fun setOutputToUri(outputUri: Uri?) {
        outputType = OutputType.USER_URI
        this.outputUri = outputUri
        dispatchEvent(Event.OUTPUT_PATH)
    }

    /**
     * Sets the camera preview background color to an RGB color value.
     * @param backgroundColor the new color
     */
    open fun setBackgroundRGBColor(backgroundColor: Int) = setBackgroundRGBColor(floatArrayOf(
            Color.red(backgroundColor) / 255f,
            Color.green(backgroundColor) / 255f,
            Color.blue(backgroundColor) / 255f
    ))

    /**
     * Sets the camera preview background color to an RGBA color value.
     * @param backgroundColor the new color
     */
    open fun setBackgroundRGBColor(backgroundColor: FloatArray): CameraSettings {
        // Other sizes throw IllegalArgumentException, but the values are not range-checked. For
        // example, the Int overload turns 0x00FF8040 into [1f, 128/255 ≈ 0.502f, 64/255 ≈ 0.251f];
        // that array has 3 entries, so the int's alpha byte is ignored.
        require(backgroundColor.size == 3 || backgroundColor.size == 4) {
            "BackgroundColor array must have size 3 for RGB or size 4 RGBA, in range of 0f - 1f"
        }
        // The channels given are copied into the stored array; without a fourth (alpha)
        // entry the stored alpha keeps its value, 1f by default.
        val current = this.backgroundColor!!
        current[0] = backgroundColor[0]
        current[1] = backgroundColor[1]
        current[2] = backgroundColor[2]
        if (backgroundColor.size == 4) current[3] = backgroundColor[3]
        // The event fires only after all channels are written, and returning this lets calls be
        // chained.
        dispatchEvent(Event.BACKGROUND_COLOR)
        return this
    }

    /**
     * Once this is set, getLocationProvider returns it even if setGPSLocationProvider is called
     * with a different class later.
     */
    private var loadedGPSLocationProvider: GPSLocationProvider? = null

    open fun setGPSLocationProvider(locationProviderClass: Class<out GPSLocationProvider>?): CameraSettings {
        gpsLocationProviderClass = locationProviderClass
        return this
    }


    /**
     * If no class was set, or reflective no-arg construction throws InstantiationException or
     * IllegalAccessException, the result is null. A null result is stored too, so the next call
     * tries again.
     */
    fun getLocationProvider(): GPSLocationProvider? {
        return loadedGPSLocationProvider ?: gpsLocationProviderClass?.let {
            try {
                return@let it.newInstance()
            } catch (exep: InstantiationException) {
                exep.printStackTrace()
            } catch (exep: IllegalAccessException) {
                exep.printStackTrace()
            }

            null
        }.also {
            loadedGPSLocationProvider = it
        }
    }

    override fun describeContents() = 0

    /**
     * Always reports false.
     */
    override fun hasNonDefaults() = false

    companion object {
        /**
         * Rebuilds the settings through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CameraSettings> = object : Parcelable.Creator<CameraSettings> {
            override fun createFromParcel(source: Parcel) = CameraSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<CameraSettings>(size)
        }
    }
}
