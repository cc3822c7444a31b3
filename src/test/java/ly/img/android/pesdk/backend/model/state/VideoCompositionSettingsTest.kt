package ly.img.android.pesdk.backend.model.state

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.VideoPart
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

/** No licence is given here, so the composition feature is locked: parts come only from the loaded video. */
@RunWith(RobolectricTestRunner::class)
class VideoCompositionSettingsTest {
  private val app = RuntimeEnvironment.getApplication()

  /** A file registered with the media extractor as a 30 fps video of [seconds]. */
  private fun video(name: String, seconds: Long): Uri {
    val uri = Uri.fromFile(File(app.cacheDir, "$name.mp4").apply { writeBytes(ByteArray(64)) })
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), MediaFormat.createVideoFormat("video/avc", 640, 360).apply {
      setFloat(MediaFormat.KEY_FRAME_RATE, 30f)
      setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L)
    }, ByteArray(1))
    return uri
  }

  private fun editor(source: Uri?) = StateHandler(app, SettingsList(IMGLYProduct.VESDK)).apply {
    get(EditorShowState::class).callReady()
    shadowOf(Looper.getMainLooper()).idle()
    if (source != null) get(LoadSettings::class).source = source
    shadowOf(Looper.getMainLooper()).idle()
  }

  private val VideoCompositionSettings.spans get() = videos.map { it.videoSource.sourceAsUri to (it.globalStartInNano to it.globalEndInNano) }

  @Test
  fun theLoadedVideoIsTheOnePartAndLockedAddsAreIgnored() {
    IMGLY.initSDK(app)
    val a = video("a", 10)
    val b = video("b", 4)
    val c = video("c", 6)
    val editor = editor(a)
    val composition = editor[VideoCompositionSettings::class]
    assertEquals(listOf(a to (0L to 10_000_000_000L)), composition.spans)
    assertEquals(10_000_000_000L, composition.durationInNano)

    composition.addCompositionPart(VideoPart(VideoSource.create(b)))
    composition.addCompositionPart(VideoPart(VideoSource.create(c), 1_000_000_000L, 3_000_000_000L))
    assertEquals(listOf(a to (0L to 10_000_000_000L)), composition.spans)
    assertEquals(10_000_000_000L, composition.durationInNano)

    // Trimming the part is not behind the check: it moves its global end and the total.
    composition.videos[0].trimStartInNano = 1_000_000_000L
    composition.videos[0].trimEndInNano = 4_000_000_000L
    assertEquals(listOf(a to (0L to 3_000_000_000L)), composition.spans)
    assertEquals(3_000_000_000L, composition.durationInNano)
    assertEquals(2_000_000_000L, composition.videos[0].getInternalPresentationTimeInNano(1_000_000_000L, false))
    // The video's duration becomes the part's end less 1 ns, so the global end itself lies past the last part.
    assertEquals(2_999_999_999L, editor[VideoState::class].durationInNano)
    assertEquals(0, composition.getPartIndex(2_999_999_999L))
    assertEquals(-1, composition.getPartIndex(3_000_000_000L))

    // The play range follows a trim of the selected part, also when it was selected again: 3.5 s lies in its new 4 s span.
    val videoState = editor[VideoState::class]
    repeat(2) { videoState.selectedPart = composition.videos[0] }
    composition.videos[0].trimEndInNano = 5_000_000_000L
    videoState.seekTimeInNano = 3_500_000_000L
    assertEquals(3_500_000_000L, videoState.previewPlayTimeInNano)
  }

  @Test
  fun aLockedAddToAnEmptyEditorStillLoadsThatVideoAsTheOnePart() {
    IMGLY.initSDK(app)
    val b = video("b", 4)
    val editor = editor(null)
    val composition = editor[VideoCompositionSettings::class]
    assertEquals(0L, composition.durationInNano)

    composition.addCompositionPart(VideoPart(VideoSource.create(b), 1_000_000_000L, 3_000_000_000L))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(b, editor[LoadSettings::class].source)
    assertEquals(listOf(b to (0L to 4_000_000_000L)), composition.spans)
    assertEquals(4_000_000_000L, composition.durationInNano)
  }
}
