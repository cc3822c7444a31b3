package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.SourceType as DetectedType

/**
 * What was found in the source of [LoadSettings]: its type and size, and the image or video
 * source to read it from. It is loaded once the editor is ready and again for each new source.
 */
open class LoadState : ImglyState() {

  object Event {
    private const val CLASS = "LoadState"

    /** Dispatched when the source was examined. */
    const val SOURCE_INFO = "$CLASS.SOURCE_INFO"

    /** Dispatched, after [SOURCE_INFO], when the source can't be read. */
    const val SOURCE_IS_BROKEN = "$CLASS.SOURCE_IS_BROKEN"

    /** Dispatched when the first frame of the video source is ready. */
    const val SOURCE_PRELOADED = "$CLASS.SOURCE_PRELOADED"
  }

  enum class SourceType {
    /** Not examined yet. */
    UNKNOWN,
    IMAGE,
    VIDEO,

    /** The source can't be read. */
    BROKEN,

    /** The source is a file that can be read but not edited, such as an image of an unknown format. */
    UNSUPPORTED
  }

  @Volatile
  var sourceType = SourceType.UNKNOWN
    private set

  /** The source as image: the image itself, or the frames of the video. */
  @Volatile
  var imageSource: ImageSource? = null
    private set

  /** The video source, if the source is a video. */
  @Volatile
  var videoSource: VideoSource? = null
    private set

  /** The size of the source, or [ImageSize.ZERO] while unknown. */
  @Volatile
  var sourceSize: ImageSize = ImageSize.ZERO
    private set

  private var loadedUri: Uri? = null

  val isSourceBroken: Boolean
    get() = sourceType == SourceType.BROKEN

  val isSourceTypeUnsupported: Boolean
    get() = sourceType == SourceType.UNSUPPORTED

  /** Loads the source info once the editor is ready. */
  fun loadSourceInfo(showState: EditorShowState) {
    if (showState.isReady) loadSourceInfo()
  }

  /** Examines the source of [LoadSettings], unless it was examined already. */
  @Synchronized
  fun loadSourceInfo() {
    val uri = getStateModel(LoadSettings::class.java).source
    if (uri == loadedUri && sourceType != SourceType.UNKNOWN) return
    loadedUri = uri

    val progressState = getStateModel(ProgressState::class.java)
    progressState.notifyLoadingStart()

    var image: ImageSource? = null
    var video: VideoSource? = null
    val type = when (if (uri == null) DetectedType.BROKEN else DetectedType.detectTypeSafe(uri)) {
      DetectedType.IMAGE -> {
        image = ImageSource.create(uri)
        if (image.imageFormat == ImageFileFormat.UNSUPPORTED || !image.isSupportedImage) SourceType.UNSUPPORTED else SourceType.IMAGE
      }
      DetectedType.VIDEO -> {
        video = VideoSource.create(uri!!)
        image = ImageSource.create(video)
        SourceType.VIDEO
      }
      else -> SourceType.BROKEN
    }
    imageSource = image
    videoSource = video
    sourceSize = if (type == SourceType.IMAGE || type == SourceType.VIDEO) image!!.size else ImageSize.ZERO
    sourceType = type

    dispatchEvent(Event.SOURCE_INFO)
    if (type == SourceType.BROKEN) dispatchEvent(Event.SOURCE_IS_BROKEN)
    // A video is loading until its first frame is there, see notifySourcePreloaded.
    if (type != SourceType.VIDEO) progressState.notifyLoadingFinish()
  }

  /** Called by the renderer when the first frame of the video source is ready. */
  fun notifySourcePreloaded() {
    dispatchEvent(Event.SOURCE_PRELOADED)
    getStateModel(ProgressState::class.java).notifyLoadingFinish()
  }
}
