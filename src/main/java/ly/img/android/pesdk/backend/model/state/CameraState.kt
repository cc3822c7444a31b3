/*
 * Tracks the camera screen's runtime state. The notify methods dispatch lifecycle events (ready,
 * filter panel, photo roll, picture taking) without storing anything. Flash mode, camera facing
 * and HDR are kept in PrefManger preferences; each setter writes its preference and then
 * dispatches its event. prepareOutputUri turns the CameraSettings output choice into outputUri and
 * reports through onSuccess or onError. Callers should read outputUri only after onSuccess runs.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.io.IOException
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.PrefManger
import ly.img.android.pesdk.utils.StorageUtils

open class CameraState @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Each constant's name and default value form its PropertyConfig: HDR off, flash AUTO, back
     * camera.
     */
    private enum class PROPERTIES(value: Any) : PrefManger.TYPE_PROPERTY {
        HDR_ON(false),
        FLASH_MODE(FlashMode.AUTO),
        CAMERA_FACING(CameraFacing.BACK);

        override val config: PrefManger.PropertyConfig = PrefManger.PropertyConfig(name, value)
    }

    private val isHDR: PrefManger.Config.BooleanPref = PrefManger.Config.BooleanPref(PROPERTIES.HDR_ON)
    private val flashModePref: PrefManger.Config.EnumPref<FlashMode> = PrefManger.Config.EnumPref(PROPERTIES.FLASH_MODE)
    private val cameraFacingPref: PrefManger.Config.EnumPref<CameraFacing> = PrefManger.Config.EnumPref(PROPERTIES.CAMERA_FACING)

    /**
     * Null until prepareOutputUri sets it. It may still be null after a USER_URI success if the
     * user URI was null.
     */
    var outputUri: Uri? = null

    internal object Event {
        private const val CLASS = "CameraState"
        const val IS_READY = "$CLASS.IS_READY"
        const val FILTER_PANEL_OPEN = "$CLASS.FILTER_PANEL_OPEN"
        const val FILTER_PANEL_CLOSE = "$CLASS.FILTER_PANEL_CLOSE"
        const val PHOTO_ROLL_OPEN = "$CLASS.PHOTO_ROLL_OPEN"
        const val PHOTO_ROLL_CANCELED = "$CLASS.PHOTO_ROLL_CANCELED"
        const val PICTURE_TAKE = "$CLASS.PICTURE_TAKE"
        const val PICTURE_TAKEN = "$CLASS.PICTURE_TAKEN"
        const val FLASH_MODE = "$CLASS.FLASH_MODE"
        const val CAMERA_FACE_SWITCH = "$CLASS.CAMERA_FACE_SWITCH"
        const val HDR_MODE = "$CLASS.HDR_MODE"
    }

    /**
     * The notify methods only dispatch their events; none of them changes any field.
     */
    open fun notifyIsReady() {
        dispatchEvent(Event.IS_READY)
    }

    open fun notifyFilterPanelOpen() {
        dispatchEvent(Event.FILTER_PANEL_OPEN)
    }

    open fun notifyFilterPanelClose() {
        dispatchEvent(Event.FILTER_PANEL_CLOSE)
    }

    open fun notifyPictureTake() {
        dispatchEvent(Event.PICTURE_TAKE)
    }

    open fun notifyPictureTaken() {
        dispatchEvent(Event.PICTURE_TAKEN)
    }

    open fun notifyPhotoRollOpen() {
        dispatchEvent(Event.PHOTO_ROLL_OPEN)
    }

    open fun notifyPhotoRollCanceled() {
        dispatchEvent(Event.PHOTO_ROLL_CANCELED)
    }


    /**
     * The preference is written before FLASH_MODE is dispatched, and the getter always reads the
     * preference rather than a field.
     */
    open var flashMode: FlashMode
        set(flashMode) {
            flashModePref.set(flashMode)
            dispatchEvent(Event.FLASH_MODE)
        }
        get() = flashModePref.get()

    /**
     * Follows the same write-then-dispatch order, with CAMERA_FACE_SWITCH as the event.
     */
    open var cameraFacing: CameraFacing
        get() = cameraFacingPref.get()
        set(cameraFacing) {
            cameraFacingPref.set(cameraFacing)
            dispatchEvent(Event.CAMERA_FACE_SWITCH)
        }

    open var isHDROn: Boolean
        set(isHDR) {
            this.isHDR.set(isHDR)
            dispatchEvent(Event.HDR_MODE)
        }
        get() = isHDR.get()

    /**
     * TEMP creates a new temp file, USER_URI copies the URI from CameraSettings, and GALLERY_URI
     * asks StorageUtils for a gallery URI. onSuccess or onError runs exactly once in the TEMP and
     * USER_URI cases; in the gallery case, it runs from within the generator's callback.
     */
    open fun prepareOutputUri(activity: Activity, onError: () -> Unit = {}, onSuccess: () -> Unit) {
        getStateModel(CameraSettings::class).apply {
            when (outputType) {
                OutputType.TEMP -> {
                    try {
                        // A new temp file is created on every call; if creation fails, the error
                        // is printed and onError is called.
                        this@CameraState.outputUri = Uri.fromFile(File.createTempFile("imgly_", ".jpg"))
                        onSuccess()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        onError()
                    }
                }
                OutputType.USER_URI -> {
                    // Inside apply, a plain outputUri refers to CameraSettings, so the label is
                    // needed to write this state's own field.
                    this@CameraState.outputUri = this.outputUri
                    onSuccess()
                }
                OutputType.GALLERY_URI -> {
                    // A null folder becomes "" and a null name falls back to the current time in
                    // milliseconds as a string, before convertFileName is applied.
                    StorageUtils.generateGalleryUri(
                            activity,
                            ExportFormat.IMAGE_JPEG,
                            outputFolder ?: "",
                            SaveSettings.convertFileName(outputName ?: System.currentTimeMillis().toString())
                    ) {
                        this@CameraState.outputUri = it
                        // A null URI from the generator is treated as failure.
                        if (this@CameraState.outputUri == null) {
                            onError()
                        } else {
                            onSuccess()
                        }
                    }
                }
            }
        }

    }

    override fun describeContents() = 0

    /**
     * Always reports false.
     */
    override fun hasNonDefaults() = false

    companion object {
        /**
         * Rebuilds the state through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CameraState> = object : Parcelable.Creator<CameraState> {
            override fun createFromParcel(source: Parcel) = CameraState(source)
            override fun newArray(size: Int) = arrayOfNulls<CameraState>(size)
        }
    }
}
