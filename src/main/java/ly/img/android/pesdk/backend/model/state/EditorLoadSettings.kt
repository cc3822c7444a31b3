package ly.img.android.pesdk.backend.model.state

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Settings describing the input source, size etc.
 */
@Deprecated(message = "Please use LoadSettings instead")
open class EditorLoadSettings : ImglySettings {

    /**
     * Both models are resolved lazily through the state handler, so this class holds no copy of
     * the source; every getter below reads the current LoadSettings or LoadState.
     */
    private val settingsLazy = stateHandlerResolve<LoadSettings>()
    private val stateLazy = stateHandlerResolve<LoadState>()
    private val settings get() = settingsLazy.value
    private val state get() = stateLazy.value

    /**
     * Reads and writes go straight to LoadSettings.source, so setting this and setting
     * LoadSettings.source have the same effect.
     */
    var imageSource: Uri?
        get() = settings.source
        set(value) {
            settings.source = value
        }

    /**
     * The names here are kept for older callers; each value matches the event string now raised by
     * LoadSettings or LoadState, so listeners on either name get the same event.
     */
    object Event {
        @Deprecated(message = "Use LoadState.Event.SOURCE")
        const val SOURCE_IMAGE = "LoadSettings.SOURCE"

        @Deprecated(message = "Use LoadState.Event.SOURCE_INFO")
        const val SOURCE_IMAGE_INFO = "LoadState.SOURCE_INFO"

        @Deprecated(message = "Use LoadState.Event.SOURCE_IS_BROKEN")
        const val IMAGE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"
    }

    /**
     * Get encoded image file format
     *
     * @return a [ImageFileFormat] of the source
     * @see ImageFileFormat
     */
    val imageFileFormat: ImageFileFormat
        get() = state.imageSource?.imageFormat
                ?: ImageFileFormat.UNSUPPORTED

    /**
     * Returns the Angle how the Image is rotated
     *
     * @return 0, 90, 180 or 270
     */
    val sourceAngle: Int
        get() = state.sourceSize.rotation

    /**
     * Returns the aspect of the displayed Image.
     *
     * @return the aspect of the displayed image.
     * This always stands in relations to the width
     */
    val imageAspect: Double
        get() = state.sourceSize.aspect.toDouble()

    /**
     * Returns the width of the raw image
     * It can differ from [.getSourceWidth] in the way
     * that the width dont takes care of rotation.
     *
     * @return the width of the raw image.
     */
    val realImageSourceWidth: Int
        get() = state.sourceSize.realWidth

    /**
     * Returns the height of the raw image
     * It can differ from [.getSourceHeight] in the way
     * that the height dont takes care of rotation.
     *
     * @return the height of the raw image.
     */
    val realImageSourceHeight: Int
        get() = state.sourceSize.realHeight

    /**
     * Returns the fit height of the preview image.
     * It permits same aspect but may differ in size.
     *
     * @return the fit height of the preview image.
     */
    val sourceHeight: Int
        get() = state.sourceSize.height

    /**
     * Returns the fit width of the preview image.
     * It permits same aspect but may differ in size.
     *
     * @return the fit width of the preview image.
     */
    val sourceWidth: Int
        get() = state.sourceSize.width

    /**
     * Check if tha image is broken without locking anything.
     *
     * @return true if tha image was broken
     */
    val isSourceBroken: Boolean get() = state.sourceType == LoadState.SourceType.BROKEN

    /**
     * Returns a small preview bitmap of the source image.
     *
     * @return a preview bitmap, never null
     */
    @Deprecated(message = "This method is removed without replacement")
    open fun getPreviewImage(): Bitmap {
        // Uses the bundled filter preview drawable when the source cannot give a bitmap.
        return getPreviewImage(DEFAULT_IMAGE_SOURCE)
    }

    /**
     * Returns a small preview bitmap of the source image.
     *
     * @param fallback The default image as fallback
     * @return a preview bitmap, never null
     */
    open fun getPreviewImage(fallback: ImageSource): Bitmap {
        // Three steps are tried in order: the loaded source, then the fallback, then a mutable
        // copy of the empty bitmap, so the result is never null.
        var bitmap: Bitmap? = null
        val resources = PESDK.getAppResource().displayMetrics
        // Source and fallback are both scaled for screen density, e.g. 64 at density 2.75 gives 176 px.
        val previewSize = (PREVIEW_RESOLUTION_IN_DPI * resources.density).roundToInt()
        val previewSrc = state.imageSource
        if (previewSrc != null) {
            bitmap = previewSrc.getBitmap(previewSize, previewSize, false)
        }
        if (bitmap == null) {
            bitmap = fallback.getBitmap(previewSize, previewSize, false)
        }
        // A copy is returned so callers can change or recycle the bitmap without touching the
        // shared NOTHING_BITMAP.
        return bitmap ?: BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Returns this so calls can be chained.
     */
    open fun setImageSource(imagePath: Uri): EditorLoadSettings {
        setSource(imagePath)
        return this
    }

    private fun setSource(source: Uri): EditorLoadSettings {
        settings.source = source
        return this
    }

    /**
     * Determines if the given rectangle inside the image or outside.
     *
     * @param chunkRect the rectangle to test
     * @return true if the rectangle outside the image
     */
    open fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean {
        // A broken source never counts as outside. Otherwise a rect thinner than 2 px in either
        // direction, or one lying wholly left of, above, right of or below the raw image bounds,
        // is outside; e.g. with a width of 100, left = 100 is outside and left = 99 is not.
        return !isSourceBroken &&
                (chunkRect.width() < 2 ||
                        chunkRect.height() < 2 || // To small

                        // Not intersec.
                        chunkRect.right <= 0 || chunkRect.bottom <= 0 ||

                        // Not intersects
                        chunkRect.left >= realImageSourceWidth || chunkRect.top >= realImageSourceHeight)
    }

    /**
     * @return true if the source size is not zero
     */
    open fun hasSize(): Boolean {
        // Is false until LoadState has a non-zero source size, e.g. before the source info has
        // been loaded.
        return !state.sourceSize.isZero
    }

    constructor() : super()

    @SuppressLint("ParcelClassLoader")
    protected constructor(`in`: Parcel) : super(`in`)

    /**
     * Always false, so this wrapper never reports changes of its own; its values belong to
     * LoadSettings and LoadState.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {

        /**
         * To scale the images down or up to match PREVIEW_RESOLUTION_IN_DPI
         */
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI = 64
        /**
         * Built once per process and shared by every instance.
         */
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(R.drawable.imgly_filter_preview_photo)
        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            override fun createFromParcel(source: Parcel): EditorLoadSettings {
                return EditorLoadSettings(source)
            }

            override fun newArray(size: Int): Array<EditorLoadSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

}
