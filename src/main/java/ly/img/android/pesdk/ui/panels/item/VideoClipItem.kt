package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.LayoutRes
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.video_library.R

/**
 * Simple [AbstractIdItem] with a [VideoSource] and a cover image
 *
 * @param id           the id is by default a [UUID]#toString() cast.
 * @param videoSource  the video source for this [VideoClipItem]
 * @param previewSource the image source for the preview for this [VideoClipItem]
 */
open class VideoClipItem : AbstractIdItem {

    val videoSource: VideoSource

    /**
     * A null id is replaced by a random UUID string, so two items made this way get different ids.
     * A null preview falls back to an image made from the video source.
     */
    @JvmOverloads
    constructor(
            id: String?,
            videoSource: VideoSource,
            previewSource: ImageSource? = null
    ) : super(id
            ?: UUID.randomUUID().toString(), null, previewSource ?: ImageSource
            .create(videoSource)) {
        this.videoSource = videoSource
    }


    /**
     * Always gets a generated id.
     */
    @JvmOverloads
    constructor(videoSource: VideoSource, previewSource: ImageSource? = null)
            : this(null, videoSource, previewSource)


    @LayoutRes
    override fun getLayout(): Int = R.layout.imgly_list_item_video_clip

    override val isSelectable = true

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(videoSource, flags)
    }

    override fun describeContents() = 0

    protected constructor(parcel: Parcel)
            : super(parcel) {
        // Must be read after the super fields, as in writeToParcel. The `!!` throws if the source
        // was written as null.
        videoSource = parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoClipItem> = object : Parcelable.Creator<VideoClipItem> {
            override fun createFromParcel(source: Parcel): VideoClipItem = VideoClipItem(source)

            override fun newArray(size: Int): Array<VideoClipItem?> = arrayOfNulls(size)
        }
    }
}
