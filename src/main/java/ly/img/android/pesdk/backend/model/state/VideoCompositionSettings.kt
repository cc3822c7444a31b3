package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.WeakCallSet
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.floorMod

open class VideoCompositionSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val videoState: VideoState by stateHandlerResolve()
  private val trimSettings: TrimSettings by stateHandlerResolve()
  private var videosValue: DataSourceArrayList<CompositionPart> by value(DataSourceArrayList(true), revertStrategy = RevertStrategy.NONE)
  private val videoLock = ReentrantReadWriteLock(true)

  /**
   * Gives you a immutable list with all Videos.
   * Always use within a locker lock [ReentrantReadWriteLock.read], for example
   * [readVideoList]
   */
  val videos: List<CompositionPart>
    get() = videosValue

  /**
   * Returns the end of the last video in the List relative to global time.
   * For example, if the video list looks like
   * | ##| VideoA | VideoB |### | ###| VideoC |####
   * + - 10ms - + - 30ms - + - 20ms - + - 60ms - +
   * It will return 120ms for this example
   * If there is no video in the List it will return 1 to prevent a endTimeInNano = 0 state
   */
  val stopInNano: Long get() = videos.lastOrNull()?.globalEndInNano ?: 1L


  /**
   * Returns the complete duration of all compositions
   */
  val durationInNano: Long get() = (videos.lastOrNull()?.globalEndInNano ?: 0L) - (videos.firstOrNull()?.globalStartInNano ?: 0L)

  /**
   * @suppress
   */
  final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.COMPOSITION)


  /**
   * Gives you the Part index of a point in global time.
   * To get a part see [getPart]
   *
   * @param atTimeInNano The global point in time
   * @param offset If 1 it gives you the next part if 0 is the current part and -1 is the last part.
   * If outside of the range it will return -1
   * @param loop If true will loop with the composition so if the video is at global time 120ms offset +1
   * will return a part that ends or starts at global time 10ms
   */
  fun getPartIndex(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false): Int
    = videoLock.read { internalGetIndex(atTimeInNano, offset, loop, false) }

    /**
     * Gives you the Part of a point in global time.
   *
   * @param atTimeInNano The global point in time
   * @param offset If 1 it gives you the next part if 0 is the current part and -1 is the last part.
   * If outside of the range it will return null
   * @param loop If true will loop with the composition so if the video is at global time 120ms offset +1
   * will return a part that ends or starts at global time 10ms
   * @param ignoreTrim If true the trim settings will be ignored and treat the whole composition as it is.
   */
  fun getPart(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false, ignoreTrim: Boolean = false): CompositionPart?
    = videoLock.read { videos.getOrNull(internalGetIndex(atTimeInNano, offset, loop, ignoreTrim)) }

  private fun internalGetIndex(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false, ignoreTrim: Boolean = false): Int
      = videoLock.read {
    val trimStart = if (ignoreTrim) 0L else trimSettings.startTimeInNanoseconds
    // A negative trim end means that no end is set, so the whole composition duration is used as
    // the stop.
    val trimStop = (if (ignoreTrim || trimSettings.endTimeInNanoseconds < 0) null else trimSettings.endTimeInNanoseconds)
        ?: durationInNano

    // nowMod
    val globalNow: Long = when {
      // When looping, globalNow wraps into [trimStart, trimStop). With trimStart 10 and trimStop
      // 120, atTimeInNano 130 gives ((130-10) % 110) + 10 = 20. butMin keeps the divisor from
      // going below 1.
      loop -> ((atTimeInNano - trimStart) % butMin(trimStop - trimStart, 1)) + trimStart
      atTimeInNano in trimStart..trimStop -> atTimeInNano
      else -> return@read -1 // Out of allowed range
    }

    // Get the index that is behind the trimStart
    //
    // | -- Start ### ------ ### Stop --- |
    //        ^            ^
    //        |            |
    var time: Long = 0
    var trimStartIndex = -1
    var lastIndex = -1
    var lastVideoIndex = -1
    for (i in videos.indices) {
      val part = videos[i]
      // The first part whose global end reaches trimStart is where the trimmed window begins. It
      // is recorded once only, because of the -1 guard.
      if (part.globalEndInNano >= trimStart && trimStartIndex == -1) {
        trimStartIndex = i
      }
      // time is the summed trimmed duration of all earlier parts, which is this part's start. A
      // part starting at or before trimStop is still inside the window.
      if (time <= trimStop) {
        lastVideoIndex = i
      }
      // The last part that starts at or before globalNow is the part that contains it.
      if (time <= globalNow) {
        lastIndex = i
      }
      time += part.trimDurationInNano
    }

    // A negative lastIndex means no part starts at or before globalNow. This also covers an empty
    // list.
    if (lastIndex < 0) {
      return@read -1 // ERROR there is no prev part
    }

    val index = when {
      // The wrap works relative to trimStartIndex so that offsets cycle only through the parts
      // inside the trim window. floorMod keeps a negative offset in range. With parts 1..3 in the
      // window and lastIndex 1, offset -1 gives floorMod(-1, 3) + 1 = 3.
      loop -> floorMod(lastIndex + offset - trimStartIndex, butMin(lastVideoIndex - trimStartIndex + 1, 1)) + trimStartIndex
      else -> lastIndex + offset // Normal case
    }
    // A non-looping offset can step outside the trim window. Such results are reported as -1, not
    // as a neighbouring index.
    if (index in trimStartIndex..lastVideoIndex) index else -1 // Out of allowed range
  }

  override fun onCreate() {
    super.onCreate()

    val videoSource = getStateModel(LoadState::class.java).videoSource

    // The initial part is seeded from the loaded source only when the restored list is empty. This
    // keeps parts that were restored from a parcel from being duplicated.
    if (videoSource != null && videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY && videosValue.size == 0) {
      videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(videoSource)))
    }
    // Parts restored from a parcel carry no back-reference. Without it their prevItem/nextItem
    // getters return null, because they read through settings.videoLock.
    videos.forEach {
      (it as CompositionPartImpl).settings = this
    }

    videoState.durationInNano = videos.lastOrNull()?.globalEndInNano ?: -1L
  }

  /**
   * Add a part to the end of your composition
   */
  fun addCompositionPart(videoPart: ly.img.android.pesdk.backend.model.VideoPart) {
    // The first added part becomes the load source if none was set. The check runs before the
    // licence check, so it happens even when the add is rejected.
    if (videosValue.isEmpty()) {
      val loadSettings = getStateModel(LoadSettings::class)
      if (loadSettings.source == null)
        loadSettings.source = videoPart.videoSource.sourceAsUri
    }
    if (isAllowedWithLicensed()) {
      videoLock.write {
        videosValue.add(CompositionPartImpl(videoPart).also { it.settings = this })
      }
      // This runs outside the write lock. onUpdateVideoTime reads the list through
      // globalEndInNano, which takes videoLock.read on each part's prevItem.
      onUpdateVideoTime()
      dispatchEvent(Event.VIDEO_ADDED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }
  }

  private var sourceChanged = false
  protected fun onSourceChanged() {
    sourceChanged = true
  }

  protected fun onSourceInfoAvailable() {
    val video = videoLock.read { videos.firstOrNull() }
    // Rebuilding only happens for a new source or an empty list. Otherwise the user's existing
    // composition would be wiped on every info callback.
    if (!sourceChanged && video != null) return
    val videoSource = getStateModel(LoadState::class.java).videoSource ?: return

    if (videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
      // If the source differs, the list is replaced by a single part for it. If it is the same
      // source, only its trim is reset to the full length.
      if (video?.videoSource != videoSource) {
        videoLock.write {
          videosValue.clear()
          videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(videoSource)).also {
            it.settings = this@VideoCompositionSettings
          })
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
      } else if (video.isTrimmed) {
        video.trimStartInNano = 0
        video.trimEndInNano = -1
      }
      onUpdateVideoTime()
    }

    sourceChanged = false
  }

  /**
   * Moves a part to a new position in your composition
   */
  fun moveCompositionParts(part: CompositionPart, toPos: Int) {

    videoLock.write {
      // If part is not in the list, remove does nothing and add still inserts it at toPos.
      videosValue.remove(part)
      videosValue.add(toPos, part)
    }

    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Swaps the positions of [part] and [with] in the composition,
   * if both are members of the composition.
   *
   */
  fun swapCompositionParts(part: CompositionPart, with: CompositionPart) {
    videoLock.write {
      val a = videos.indexOf(part)
      val b = videos.indexOf(with)

      if (a >= 0 && b >= 0 && a != b) {
        videosValue.swap(a, b)
      }
    }
    // VIDEO_LIST_CHANGED is dispatched even when nothing was swapped.
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Swaps the part at [partOneIndex] with the part at [partTwoIndex] in the composition.
   *
   * @see getPartIndex
   */
  fun swapCompositionParts(partOneIndex: Int, partTwoIndex: Int) {
    videoLock.write {
      if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) {
        videosValue.swap(partOneIndex, partTwoIndex)
      }
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Locks to get secure read access to a part of video list
   */
  inline fun <T> readVideoList(action: () -> T): T {
    acquirePartListReadLock()
    try {
      return action()
    } finally {
      releasePartListReadLock()
    }
  }

  /**
   * Locks to get secure read access to a part of video list by other threads
   */
  fun acquirePartListReadLock() = videoLock.readLock().lock()
  /**
   * Unlocks to release secure read access to a part of video list by other threads
   */
  fun releasePartListReadLock() = videoLock.readLock().unlock()
  /**
   * Locks to get secure write access to a part of video list by other threads
   */
  internal fun acquirePartListWriteLock() = videoLock.writeLock().lock()
  /**
   * Unlocks to release secure write access to a part of video list by other threads
   */
  internal fun releasePartListWriteLock() = videoLock.writeLock().unlock()

  /**
   * Removes a part from your composition
   */
  fun removeCompositionPart(videoPart: CompositionPart?) {
    if (videoPart != null) {

      videoLock.write { videosValue.remove(videoPart) }

      dispatchEvent(Event.VIDEO_REMOVED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
      onUpdateVideoTime()
    }
  }

  fun deleteAllVideos() {
    videoLock.write { videosValue.clear() }
    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
    onUpdateVideoTime()
  }

  private fun onUpdateVideoTime() {
    // One is subtracted from the end, and 1 is used for an empty list, so that the duration never
    // becomes 0.
    videoState.durationInNano = videos.lastOrNull()?.globalEndInNano?.minus(1) ?: 1 // prevents endTimeInNano = 0

    // Any change to the list or to a part's trim invalidates the global trim window, so the window
    // is reset to cover everything.
    trimSettings.startTimeInNanoseconds = 0
    trimSettings.endTimeInNanoseconds = -1

    dispatchEvent(Event.VIDEO_TIME_CHANGED)
  }

  /**
   * For events that are dispatched by the current state
   */
  object Event {
    private const val CLASS = "VideoCompositionSettings"
    /**
     * The video time was changed because of an add, delete or a new source.
     */
    const val VIDEO_TIME_CHANGED = "$CLASS.VIDEO_START_TIME"
    /**
     * The video list was changed because of an add, delete or a new source.
     */
    const val VIDEO_LIST_CHANGED = "$CLASS.VIDEO_LIST_CHANGED"
    /**
     * A video was added.
     */
    const val VIDEO_ADDED = "$CLASS.VIDEO_ADDED"
    /**
     * A video was removed.
     */
    const val VIDEO_REMOVED = "$CLASS.VIDEO_REMOVED"

    /**
     * On every revert of a history state
     */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  override fun hasNonDefaults(): Boolean {
    val videoSource = getStateModel(LoadState::class.java).videoSource
    val video = videos.firstOrNull()
    // The state counts as changed from the defaults when there is more than one part, when the
    // first part is not the loaded source, or when the first part is trimmed.
    return videos.size > 1 || (video != null && (video.videoSource != videoSource || video.isTrimmed))
  }


  private class CompositionPartImpl(videoPart: ly.img.android.pesdk.backend.model.VideoPart)
    : DataSourceArrayList.ListInfo<CompositionPart>, Parcelable, CompositionPart {

    private var nextItemValue: CompositionPart? = null

    // Needed by DataSourceArrayList -> Don't change
    override var prevItem: CompositionPart? = null
      get() = settings?.videoLock?.read { field }
      set(value) {
        field = value
      }
    override var nextItem: CompositionPart?
      get() = settings?.videoLock?.read { nextItemValue }
      set(value) {
        nextItemValue = value
      }

    override val isLast: Boolean
      get() = nextItem == null

    override val isTrimmed: Boolean
      get() {
        // A trim end equal to the source duration counts as untrimmed. When format info is
        // missing, the duration falls back to 0.
        return trimStartInNano != 0L
          || trimEndInNano != (videoSource.fetchFormatInfo()?.durationInNano ?: 0L)
      }

    /**
     * Global times are derived by walking the prevItem chain. Each call is linear in the number of
     * preceding parts.
     */
    override val globalStartInNano: Long
      get() = prevItem?.globalEndInNano ?: 0L

    override val globalEndInNano: Long
      get() = globalStartInNano + trimDurationInNano

    /**
     * A trim end of 0 or less means untrimmed, and the full source duration is used.
     */
    override val trimDurationInNano: Long
      get() = if (trimEndInNano > 0) trimEndInNano - trimStartInNano else durationInNano

    override val durationInNano: Long
      get() = videoSource.fetchFormatInfo()?.durationInNano ?: 0L

    // ###########################
    override val videoSource: VideoSource = videoPart.videoSource

    override val audioSource: AudioSource = AudioSource.create(videoSource)

    // ###########################
    override var trimStartInNano: Long = videoPart.trimStartInNanoseconds
      set(value) {
        field = value
        onChanged()
      }

    /**
     * A trim end that is not positive is replaced by the source duration at construction. As a
     * result, isTrimmed is false for an unset end.
     */
    override var trimEndInNano: Long = videoPart.trimEndInNanoseconds.let {
      if (it > 0) it else videoSource.fetchFormatInfo()?.durationInNano ?: 0L
    }
      set(value) {
        field = value
        onChanged()
      }

    override fun addListener(listener: CompositionPartUpdateListener) {
      listeners.add(listener)
    }

    override fun removeListener(listener: CompositionPartUpdateListener) {
      listeners.remove(listener)
    }

    // ###########################
    var settings by weak<VideoCompositionSettings?>()

    private val listeners = ListenerSet()

    /**
     * Each trim change resets the global trim window and then notifies this part's listeners.
     */
    private fun onChanged() {
      settings?.onUpdateVideoTime()
      listeners.onCompositionPartTrimUpdated(this)
    }

  override fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long, clamp: Boolean): Long {
    // This maps global time into source time. With a global start of 30, a trim start of 5 and a
    // global time of 40, the result is 40 - 30 + 5 = 15.
    var internalTime = globalPresentationTimeInNano - globalStartInNano + trimStartInNano
    if(clamp) {
      internalTime = clamp(internalTime, trimStartInNano, trimEndInNano)
    }

    return internalTime
  }

  override fun getGlobalPresentationTimeInNano(internalPresentationTimeInNano: Long): Long
      = internalPresentationTimeInNano + globalStartInNano - trimStartInNano

  // ###########################

    constructor(parcel: Parcel) : this(
      parcel.readParcelable<ly.img.android.pesdk.backend.model.VideoPart>(
        ly.img.android.pesdk.backend.model.VideoPart::class.java.classLoader
      )!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Only the source and the trim values are written. The list links and settings are rebuilt
      // after reading.
      dest.writeParcelable(ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNano, trimEndInNano), flags)
    }

    override fun describeContents() = 0

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<CompositionPartImpl> = object : Parcelable.Creator<CompositionPartImpl> {
        override fun createFromParcel(source: Parcel): CompositionPartImpl = CompositionPartImpl(source)

        override fun newArray(size: Int): Array<CompositionPartImpl?> = arrayOfNulls(size)
      }
    }

    // Need a naked listener, so we can use the set itself
    private class ListenerSet : WeakCallSet<CompositionPartUpdateListener>(), CompositionPartUpdateListener {
      override fun onCompositionPartTrimUpdated(part: CompositionPart) = forEach { it.onCompositionPartTrimUpdated(part) }
    }
  }

  @Deprecated("Class Moved to ly.img.android.pesdk.backend.model.VideoPart",
    level = DeprecationLevel.WARNING,
    replaceWith = ReplaceWith("ly.img.android.pesdk.backend.model.VideoPart"))
  class VideoPart : ly.img.android.pesdk.backend.model.VideoPart {

    constructor(videoSource: VideoSource, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1) :
            super(videoSource, trimStartInNanoseconds, trimEndInNanoseconds)

    constructor(uri: Uri, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1) :
            this(VideoSource.create(uri), trimStartInNanoseconds, trimEndInNanoseconds)
  }

  companion object {
    /**
     * Parcelable Creator
     */
    @JvmField
    val CREATOR: Parcelable.Creator<VideoCompositionSettings> = object : Parcelable.Creator<VideoCompositionSettings> {
      override fun createFromParcel(source: Parcel) = VideoCompositionSettings(source)
      override fun newArray(size: Int): Array<VideoCompositionSettings?> = arrayOfNulls(size)
    }
  }
}
