/*
 * Checks how a video track, registered with Robolectric's MediaExtractor shadow, flows through the
 * editor's states: the load type and size in LoadState, the length in VideoState and TrimSettings,
 * and the frame and time conversions of VideoSource used by the export. editorWithVideo builds the
 * editor in the order it needs: the SDK first, then the fake track for the uri, then the ready
 * editor with its main looper drained, and only then the source.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoSourceTest {
  private val app = RuntimeEnvironment.getApplication()

  /** A VESDK editor that loaded a video of [durationInUs] at [frameRate] fps, stored turned by 90 degrees. */
  private fun editorWithVideo(durationInUs: Long, frameRate: Float): StateHandler {
    IMGLY.initSDK(app)
    // Each duration gets its own file name, so two editors in one test register their tracks under
    // distinct uris.
    val uri = Uri.fromFile(File(app.cacheDir, "video$durationInUs.mp4").apply { writeBytes(ByteArray(64)) })
    // The shadow reports this format for the data source of that uri: 640 x 360, with the given
    // rate, duration and a rotation of 90.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), MediaFormat.createVideoFormat("video/avc", 640, 360).apply {
      setFloat(MediaFormat.KEY_FRAME_RATE, frameRate)
      setLong(MediaFormat.KEY_DURATION, durationInUs)
      setInteger(MediaFormat.KEY_ROTATION, 90)
    }, ByteArray(1))
    return StateHandler(app, SettingsList(IMGLYProduct.VESDK)).apply {
      get(EditorShowState::class).callReady()
      // Runs what is pending on the main looper before a source is set.
      shadowOf(Looper.getMainLooper()).idle()
      get(LoadSettings::class).source = uri
    }
  }

  @Test
  fun aLoadedVideoGivesTheTrimItsLengthAndTheExportItsFrameTimes() {
    val editor = editorWithVideo(10_000_000L, 29.97f)
    val loadState = editor[LoadState::class]
    val trim = editor[TrimSettings::class]
    assertEquals(LoadState.SourceType.VIDEO, loadState.sourceType)
    // The 640 x 360 track is stored turned by 90 degrees, so the source size comes out as 360 x
    // 640.
    assertEquals(360 to 640, loadState.sourceSize.width to loadState.sourceSize.height)
    // 10,000,000 us times 1000 is 10,000,000,000 ns, and the trim covers all of it.
    assertEquals(10_000_000_000L, editor[VideoState::class].durationInNano)
    assertEquals(10_000_000_000L, trim.trimDurationInNanoseconds)

    // The export counts frames from times and times from frames (RoxVideoCompositionOperation).
    val rate = loadState.videoSource!!.fetchFormatInfo()!!.frameRate
    val lastFrame = VideoSource.durationInNanoToFrame(trim.endTimeInNanoseconds, rate)
    // 10 s at 29.97 fps spans 299.7 frames, and the last frame index is expected to be 299.
    assertEquals(299, lastFrame)
    (0..lastFrame).forEach { assertEquals(it, VideoSource.durationInNanoToFrame(VideoSource.framesDurationInNano(it, rate), rate)) }
    // Snapping the trim end gives the start time of that last frame.
    assertEquals(VideoSource.framesDurationInNano(lastFrame, rate), VideoSource.durationSnapToFrame(trim.endTimeInNanoseconds, rate))

    // A video shorter than the minimal trim length is kept whole.
    assertEquals(300_000_000L, editorWithVideo(300_000L, 30f)[TrimSettings::class].endTimeInNanoseconds)
  }
}
