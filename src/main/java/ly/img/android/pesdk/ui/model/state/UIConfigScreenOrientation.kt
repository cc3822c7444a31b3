package ly.img.android.pesdk.ui.model.state

import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class UIConfigScreenOrientation(parcel: Parcel? = null) : ImglySettings(parcel), Parcelable {
    /**
     * Event IDs.
     * Use Event Ids to observe variable changes see [ImglySettings.ValueImp].
     */
    object Event {
        private const val CLASS = "UIConfigScreenOrientation"

        /**
         * This event is sent every time the screen orientation mode of the editor changes.
         */
        const val ORIENTATION_MODE_CHANGE: String = "$CLASS.ORIENTATION_MODE_CHANGE"
    }

    enum class Mode(val activityInfoId: Int) {
        /**
         * Use [android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT]
         */
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),

        /**
         * Use [android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE]
         */
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),

        /**
         * Use [android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR]
         */
        SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),

        /**
         * Use [android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED]
         */
        LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),

        /**
         * Use the orientation configured in your android manifest.
         */
        MANIFEST(-1)
    }

    /**
     * Sets the screen orientation mode how should the screen be oriented
     *
     *
     * Changes fire [Event.ORIENTATION_MODE_CHANGE]
     */
    var mode: Mode by ValueImp(
        Mode.MANIFEST,
        Mode::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf(Event.ORIENTATION_MODE_CHANGE),
        null,
        null,
        null,
        null,
        null
    )
    internal var manifestValue: Int? by ValueImp<Int?>(
        null,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        emptyArray(),
        null,
        null,
        null,
        null,
        null
    )

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<UIConfigScreenOrientation> =
            object : Parcelable.Creator<UIConfigScreenOrientation> {
                override fun newArray(size: Int): Array<UIConfigScreenOrientation?> {
                    return arrayOfNulls(size)
                }

                override fun createFromParcel(source: Parcel): UIConfigScreenOrientation {
                    return UIConfigScreenOrientation(source)
                }
            }
    }
}
