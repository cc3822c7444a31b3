package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

open class AudioOverlaySettings : ImglySettings {

    object Event {
        private const val CLASS = "AudioOverlaySettings"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"


        /**
         * Fired when the [.setAudioOverlay] value changes.
         */
        const val AUDIO_OVERLAY_SOURCE = "$CLASS.AUDIO_OVERLAY_SELECTED"

        /**
         * Fired when the [.setStartInNanoseconds] value changes.
         */
        const val START_TIME = "$CLASS.START_TIME"

        /**
         * Fired when the [.setAudioLevel] value changes.
         */
        const val AUDIO_LEVEL = "$CLASS.AUDIO_LEVEL"
    }

    /**
     * Holds the selected AudioTrackAsset.
     *
     * @see setAudioOverlay
     * @see getAudioOverlay
     * @see getDurationInNanoseconds
     */
    var audioOverlay: AudioTrackAsset? by value(null, callOnChange = Event.AUDIO_OVERLAY_SOURCE)

    /**
     * The start time of the audio overlay that is an offset for the whole media.
     *
     * @see setStartInNanoseconds
     * @see getStartInNanoseconds
     */
    var startInNanoseconds: Long by value(0L, callOnChange = Event.START_TIME)

    /**
     * Derived on every read from the selected asset's source format info, so it is never stored or
     * parcelled; any missing link in the chain (no overlay, no source, no format info) yields 0.
     */
    val durationInNanoseconds: Long
        get() {
            val audio = audioOverlay
            return audio?.audioSource?.fetchFormatInfo()?.durationInNanoseconds ?: 0L
        }

    private var audioLevelValue: Float by value(0f, callOnChange = Event.AUDIO_LEVEL)

    var audioLevel: Float
        get() = audioLevelValue
        set(value) {
            // Values outside -1 to 1 are clamped, so 1.5 is stored as 1 and -3 as -1; the event
            // fires with the clamped value.
            audioLevelValue = value.clamp(-1f, 1f)
        }

    constructor() : this(null)
    constructor(parcel: Parcel?) : super(parcel)

    override fun clone(): Any {
        return super.clone()
    }

    override fun reset() {
        super.reset()
        // Without the license the values keep whatever the base reset left them at.
        if (!isAllowedWithLicensed()) return

        audioOverlay = null
        startInNanoseconds = 0L
        // Writes the backing field directly; 0 is already inside the clamped range.
        audioLevelValue = 0f
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioOverlaySettings> {
            override fun createFromParcel(source: Parcel): AudioOverlaySettings {
                return AudioOverlaySettings(source)
            }

            override fun newArray(size: Int): Array<AudioOverlaySettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
