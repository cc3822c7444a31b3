/*
 * A horizontally draggable audio waveform lets the user choose where an audio overlay starts
 * relative to the trimmed video. Setting audioSource wraps it in PCMAudioData and starts
 * updateWaveForm, which decodes peak samples on a worker thread into wavesCache and posts redraws.
 * onDraw maps time to x through startOffsetInPixel and nanosecondsPerPixel, reading wavesCache
 * with convertTimeToSamplePos. Touch drags change startInNanoseconds in the shared
 * AudioOverlaySettings, snapping in millisecond units. The view reads the source from the settings
 * when it is attached to a window.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.setRecycler
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 *  <p>
 *  Creates a view that shows an audio waveform and can be moved around to select the start of the audio overlay.
 *  The source is taken from the [AudioOverlaySettings] when the view is attached.
 *  </p>
 */
open class AudioPlayWindowSliderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImgLyUIView(context, attrs, defStyleAttr) {
    private val audioOverlaySettings by stateHandlerResolve<AudioOverlaySettings>()
    private val trimSettings by stateHandlerResolve<TrimSettings>()
    private val videoState by stateHandlerResolve<VideoState>()


    /**
     * One peak value per sample slot, each at least 1; a one-element array stands for "no
     * waveform" and is replaced whole, never resized.
     */
    var wavesCache = ShortArray(1)
    /**
     * Serializes changes to audioSource; updateLook serializes waveform loads.
     */
    private var sourceLook = ReentrantLock()
    var updateLook = ReentrantLock()

    private val linePaint: Paint
    private val borderPaint = Paint().apply { isFilterBitmap = true }
    /**
     * Decoder for the current source; audioSource is derived from it, so replacing it also changes
     * the source.
     */
    var pcmAudioData: PCMAudioData? = null
    /**
     * Snap targets in milliseconds of overlay start: index 0 puts the audio start at the video
     * start, and index 1 is filled on each touch checkpoint.
     */
    private val snapPoints = floatArrayOf(0f, 0f)
    private var sourceDuration = 1L
    private var seekStartPos = 0f
    private var currentToolTip: ImgLyTooltip? = null
    private var selectionBorderLeft: Bitmap? = null
    private var selectionBorderRight: Bitmap? = null
    /**
     * Divisor for line height in onDraw, kept at 500 or more while loading.
     */
    var maxSampleLoudness = 500
    /**
     * Initial value is 100 samples per second; updateWaveForm replaces it with perPixelPerSecond /
     * 1e9.
     */
    var waveSampleRatePerNanosecond = 0.0000001

    /**
     * A rectangle of audioSelectionAreaSize by 46 dp, centred in the view; with an optional pool
     * it is recycled by that mark, otherwise the caller recycles it.
     */
    private fun obtainSelectionArea(pool: RecyclerMark? = null) = MultiRect.obtainIn(pool, 0f, 0f, audioSelectionAreaSize, 46 * uiDensity).apply {
        offsetTo((this@AudioPlayWindowSliderView.width - width) / 2f, (this@AudioPlayWindowSliderView.height - this.height) / 2f)
    }

    private var startInNanoseconds: Long
        get() = audioOverlaySettings.startInNanoseconds
        set(value) {
            // Keeps the start between minus the trim length and the audio length.
            audioOverlaySettings.startInNanoseconds = clamp(value, -trimSettings.trimDurationInNanoseconds, audioOverlaySettings.durationInNanoseconds)
        }

    private val audioSelectionAreaSize: Float
        get() = width * selectionAreaSizeInPercentage

    /**
     * Example: a 10 s trim over a 600 px area gives about 1.67e7 ns per pixel.
     */
    private val nanosecondsPerPixel: Float
        get() = trimSettings.trimDurationInNanoseconds.toFloat() / audioSelectionAreaSize butMin 10_000_000f

    private val millisecondsPerPixel: Float
        get() = nanosecondsPerPixel / ONE_MILLISECONDS_IN_NANOSECONDS

    /**
     * Left edge of the selection minus the start in pixels, so that time startInNanoseconds lands
     * on that edge. Example: width 900, area 600, start 2 s at 1e7 ns/px gives 150 - 200 = -50.
     */
    private val startOffsetInPixel: Float
        get() = ((this@AudioPlayWindowSliderView.width - this.width * selectionAreaSizeInPercentage) / 2) - (audioOverlaySettings.startInNanoseconds / nanosecondsPerPixel)

    init {
        setWillNotDraw(false)
        linePaint = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            strokeCap = Paint.Cap.ROUND
            strokeWidth = lineWidthInDP * uiDensity
            isAntiAlias = true
        }

        // The border bitmaps are decoded off the main thread; onDraw skips each one while it is
        // still null.
        thread {
            selectionBorderLeft = ImageSource.create(R.drawable.imgly_audio_select_left).bitmap
            selectionBorderRight = ImageSource.create(R.drawable.imgly_audio_select_right).bitmap
        }
    }

    /**
     * Runs on a worker thread; it writes wavesCache and maxSampleLoudness while onDraw reads them,
     * and posts invalidations instead of drawing.
     */
    private val updateWaveForm = object : ThreadUtils.ReplaceThreadRunnable("updateWaveForm${System.identityHashCode(this@AudioPlayWindowSliderView)}") {
        override fun run() {
            updateLook.withLock {
                val audioDataSource = pcmAudioData
                // With no data, no source, or a video shorter than the minimum, an empty cache is
                // shown and nothing is decoded.
                if (audioDataSource == null || audioSource == null || videoState.durationInNano < trimSettings.minimalVideoLengthInNanoseconds) {
                    wavesCache = ShortArray(1)
                    postInvalidate()
                    return
                }

                // Wait until the view has been laid out, giving up after a few tries.
                var sleepCount = 10
                var viewWidth: Int
                do {
                    viewWidth = ThreadUtils.syncWithMainThread { this@AudioPlayWindowSliderView.width }
                } while (isAttached && viewWidth <= 0 && sleepCount-- > 0)
                if (viewWidth <= 0) {
                    wavesCache = ShortArray(1)
                    audioDataSource.release()
                    return
                }
                // Reads the property again in case the source changed while the width was awaited.
                val audioSource = audioSource ?: return
                val formatInfo = audioSource.fetchFormatInfo()

                val duration = formatInfo?.durationInNanoseconds?.takeIf { it > 1 } ?: run { audioDataSource.release(); return }
                val end = convert(duration - 0, TimeUnit.NANOSECONDS, TimeUnit.SECONDS).toInt()

                val nsPerPixel = nanosecondsPerPixel
                // Samples per second of audio, one per drawn line. Example: 1.67e7 ns/px and
                // density 3 give 1e9 / 1.67e7 / 21 ≈ 2.86, which rounds to 3 and is raised to 10.
                val perPixelPerSecond = (ONE_SECONDS_IN_NANOSECONDS / nsPerPixel / (sampleWidthInDP * uiDensity)).roundToInt() butMin 10

                // One slot per sample over the whole seconds of the source, so a fraction of a
                // second at the end gets no slots.
                val lastDataEntry = ShortArray((end * perPixelPerSecond) butMin 0)
                // Example: with perPixelPerSecond 10, 10 / 10 = 1, so the buffer holds 2 values.
                val readBuffer = ShortArray(2 butMin (perPixelPerSecond / 10))
                waveSampleRatePerNanosecond = perPixelPerSecond.toDouble() / 1_000_000_000

                // The cache is published before it is filled so onDraw can show partial progress.
                wavesCache = lastDataEntry
                var nextPostPosition = SystemClock.uptimeMillis() + 100
                var bufferIterator = 0
                maxSampleLoudness = 500

                var nextPosition = 0L
                while (nextPosition in 0 until duration) {
                    // The returned position drives the loop, which ends once it falls outside 0
                    // until duration.
                    nextPosition = audioDataSource.readData(readBuffer, nextPosition, perPixelPerSecond, 1)

                    if (bufferIterator < lastDataEntry.lastIndex) {
                        for (i in readBuffer) {
                            val f = abs(i.toInt())
                            if (bufferIterator <= lastDataEntry.lastIndex) {
                                // Absolute values are stored with a floor of 1, so a slot that was
                                // written is never 0.
                                lastDataEntry[bufferIterator] = f.butMin(1).toShort()
                                maxSampleLoudness = f butMin maxSampleLoudness
                                bufferIterator++
                            }
                        }
                    }

                    maxSampleLoudness = (wavesCache.maxByOrNull { abs(it.toInt()) }?.toInt() ?: 1000) butMin 500

                    // The view is redrawn at most every 100 ms while loading. Loading is abandoned
                    // if the source was replaced or the view detached, and the data is then
                    // released here.
                    if (nextPostPosition < SystemClock.uptimeMillis()) {
                        nextPostPosition = SystemClock.uptimeMillis() + 100
                        if (audioDataSource != pcmAudioData || !this@AudioPlayWindowSliderView.isAttached) {
                            audioDataSource.release()
                            return
                        }
                        postInvalidate()
                    }
                }
                postInvalidate()
                // The decoded source is released once reading has ended.
                audioDataSource.release()
            }
        }
    }

    /**
     * Example: at 10 samples per second, 2e9 ns maps to index 20.
     */
    private fun convertTimeToSamplePos(time: Long): Int {
        return (time * waveSampleRatePerNanosecond).roundToInt()
    }


    /**
     * Inverse of convertTimeToPos; both depend on the current start and width, so results change
     * while dragging.
     */
    private fun convertPosToTime(posX: Float): Long {
        return ((posX - startOffsetInPixel) * nanosecondsPerPixel).roundToLong()
    }

    private fun convertTimeToPos(timeInNanoseconds: Long): Float {
        return startOffsetInPixel + timeInNanoseconds / nanosecondsPerPixel
    }

    /**
     * Set the AudioSource.
     * Caution: this can take some moments
     */
    var audioSource: AudioSource?
        get() = pcmAudioData?.source
        set(value) = sourceLook.withLock {
            // Only a different source rebuilds the decoder and reloads the waveform; a source
            // without format info clears both.
            if (pcmAudioData?.source != value) {
                val formatInfo = value?.fetchFormatInfo()
                if (formatInfo != null) {
                    pcmAudioData = PCMAudioData(value)
                    sourceDuration = formatInfo.durationInNanoseconds
                } else {
                    pcmAudioData = null
                    sourceDuration = 1
                }
                updateWaveForm()
            }
        }

    /** Run this to update the view from anywhere **/
    fun updateView() {
        postInvalidate()
    }

    /** Update the source from the audio overlay settings. */
    fun updateSource() {
        audioSource = audioOverlaySettings.audioOverlay?.audioSource
    }

    /**
     * Every pooled object taken here is tied to recyclerMark and freed after super handles the
     * event.
     */
    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        val recyclerMark = RecyclerMark.obtain()
        val event = TransformedMotionEvent.obtain(rawEvent) setRecycler recyclerMark
        if (event.isCheckpoint) {
            videoState.startSeek(false)
            // The second snap target aligns the audio end with the trim end, in milliseconds.
            snapPoints[1] = ((sourceDuration - trimSettings.trimDurationInNanoseconds) / ONE_MILLISECONDS_IN_NANOSECONDS).toFloat()
            // The drag origin is kept in snap space, so later moves add the pixel delta there and
            // map back once.
            seekStartPos = VectorUtils.mapToSnapSystem((startInNanoseconds / ONE_MILLISECONDS_IN_NANOSECONDS).toFloat(), snapPoints, SNAP_RANGE_IN_DP * uiDensity * millisecondsPerPixel, true)
            currentToolTip = ImgLyTooltip.showIn(this, "").apply {
                val applySelection = obtainSelectionArea(recyclerMark)
                updatePos(applySelection.left, applySelection.centerY() - 28 * uiDensity)
            }
        } else if (event.isRelease) {
            // On release, playback seeks back to the trim start before seeking stops.
            videoState.seekTimeInNano = trimSettings.startTimeInNanoseconds
            videoState.stopSeek()
            currentToolTip?.remove()
            currentToolTip = null
        } else {
            val transformDiff = event.obtainTransformDifference() setRecycler recyclerMark
            // Dragging right lowers the start, moving the waveform right; the setter then clamps
            // the result.
            startInNanoseconds = (VectorUtils.mapFromSnapSystem(seekStartPos - transformDiff.xDiff * millisecondsPerPixel, snapPoints, SNAP_RANGE_IN_DP * uiDensity * millisecondsPerPixel, true) * ONE_MILLISECONDS_IN_NANOSECONDS).roundToLong()
            currentToolTip?.update(convertTimeToText(startInNanoseconds))
        }
        val superReturn = super.onTouchEvent(rawEvent)
        recyclerMark.recycle()
        return superReturn
    }

    /**
     * Example: -75 s gives sign "- ", totalSeconds 75, minutes 1 and seconds 15 for the format
     * string.
     */
    private fun convertTimeToText(timeInNanoseconds: Long): String {
        val sign = if (timeInNanoseconds < 0) "- " else ""
        val totalSeconds = abs(convert(timeInNanoseconds, TimeUnit.NANOSECONDS, TimeUnit.SECONDS))
        val minutes = totalSeconds / 60
        val seconds = abs(totalSeconds - 60 * minutes)
        return sign + resources.getString(R.string.vesdk_audio_trim_duration, minutes, seconds)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reads the source only on attach, so it must be in the settings by then or set again
        // through updateSource.
        updateSource()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val recyclable = obtainSelectionArea().also { applySelection ->
            if (audioSource != null && nanosecondsPerPixel > 0) {
                val width = width
                val waveForm = wavesCache
                val startPos = applySelection.centerY()
                // Scale that makes the loudest sample reach half the area height above and below
                // the centre line.
                val maxHeight = applySelection.height / 2 / maxSampleLoudness
                // Playback position in overlay time, so lines left of it get playedLineColor.
                val currentPos = convertTimeToPos(videoState.resultFramePresentationTimeInNano + audioOverlaySettings.startInNanoseconds)

                // Time between two lines. Example: 1.67e7 ns/px at 7 dp and density 3 gives about
                // 3.5e8 ns.
                val steps = (nanosecondsPerPixel * sampleWidthInDP * uiDensity).toLong()
                if (steps > 0L) {
                    val start = convertPosToTime(0f)
                    val end = convertPosToTime(width.toFloat())

                    // Lines are aligned to multiples of steps so they keep their time while the
                    // view scrolls instead of shifting with each pixel.
                    var time = start - start % steps
                    while (time < end) {
                        val pos = convertTimeToPos(time)
                        linePaint.color = if (pos < applySelection.left || pos > applySelection.right) {
                            outsideSelectionLineColor
                        } else if (pos < currentPos) {
                            playedLineColor
                        } else {
                            lineColor
                        }
                        // Slots outside the cache draw as height 1.
                        val f = waveForm.getOrElse(convertTimeToSamplePos(time)) { 0x1 } * maxHeight
                        val startY = startPos - f
                        val endY = startPos + f
                        canvas.drawLine(pos, startY, pos, endY, linePaint)
                        time += steps
                    }
                }
            }


            // Borders are drawn over the wave at the selection edges, centred vertically.
            selectionBorderLeft?.let { left ->
                canvas.drawBitmap(left, applySelection.left, (height.toFloat() - left.height) / 2, borderPaint)
            }


            selectionBorderRight?.let { right ->
                canvas.drawBitmap(right, applySelection.right - right.width, (height.toFloat() - right.height) / 2, borderPaint)
            }
        }
        // The area was obtained without a pool, so it is recycled here.
        recyclable.recycle()
    }

    companion object {
        private const val ONE_MILLISECONDS_IN_NANOSECONDS = 1_000_000
        private const val ONE_SECONDS_IN_NANOSECONDS = 1_000_000_000


        /**
         * Color of the not yet played lines inside the selection area.
         */
        @JvmField
        var lineColor = 0xFFFFFFFF.toInt()

        /**
         * Color of the already played lines inside the selection area.
         */
        @JvmField
        var playedLineColor = 0xFF2677FD.toInt()

        /**
         * Color of the lines outside of the selection area.
         */
        @JvmField
        var outsideSelectionLineColor = 0xFF606060.toInt()

        /**
         * Width of the selection area relative to the view width.
         */
        @JvmField
        var selectionAreaSizeInPercentage = 2f / 3f

        /** Distance in dp between two lines of the wave.
         */
        @JvmField
        var sampleWidthInDP = 7f

        /**
         * The line width of a line that represent a peek of a sample in the wave.
         */
        @JvmField
        var lineWidthInDP = 3f

        /**
         * The distance in dp to snap to a value point during dragging
         */
        @JvmField
        var SNAP_RANGE_IN_DP: Float = 10f
    }
}
