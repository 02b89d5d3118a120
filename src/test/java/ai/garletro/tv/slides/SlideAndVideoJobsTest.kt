package ai.garletro.tv.slides

import ai.garletro.tv.TvAppHarness
import ai.garletro.tv.data.course.PptMediaRect
import ai.garletro.tv.device.VideoDecoderStandIn
import ai.garletro.tv.ui.overlayFrame
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The slide and video jobs from the session home, as MainActivity joins them, against the backend
 * stand-in: each test signs a fresh TV in and drives it with remote keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlideAndVideoJobsTest : TvAppHarness() {
    @Before
    fun signInFreshTv() {
        // This is installed before sign-in, ahead of any player the app builds.
        VideoDecoderStandIn.install()
        signIn()
    }

    @Test
    fun pptFallsBackToSlidesWhoseArrowsCounterAndMediaWork() {
        open("Letter sounds", KeyEvent.KEYCODE_DPAD_RIGHT)
        await("the web viewer opening") { has("Opening PPT…") }
        // Robolectric's WebView draws nothing, so the viewer's 15 s deadline hands over to the slides.
        await("slide 1 of 3 shown", 45_000) { has("1/3") && !has("Loading fallback pages") }
        // Slide 1 carries no media item.
        check(tagged("ppt-media-2-1") == null)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val media = until("slide 2's media item") { tagged("ppt-media-2-1") }
        check(has("2/3"))
        val viewer = tagged("ppt-slide-viewer")!!
        // overlayFrame places the frame within the viewer, and shifting it by the viewer's origin
        // gives root coordinates.
        val frame = overlayFrame(PptMediaRect(1200, 300, 640, 360), viewer.size.width, viewer.size.height)
        val origin = viewer.boundsInRoot.roundToIntRect().topLeft
        assertEquals(IntRect(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height).translate(origin),
            media.boundsInRoot.roundToIntRect())
        val player = until("the media player") { player() }
        // The media waits for OK before it plays.
        check(!player.playWhenReady)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("the media playing") { player.playWhenReady }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("the media paused") { !player.playWhenReady }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        await("back on slide 1 without media") { has("1/3") && tagged("ppt-media-2-1") == null }
    }

    @Test
    fun videoCoursePlaysPausesAndSeeks() {
        // The stand-in is held while the course opens, so its detail can't arrive within the open's
        // frames; once the detail is served it is held again (with the main looper not run since),
        // so the video loads only after Right: its duration is unknown, and Right still skips 10 s,
        // here past the end of the 3 s video.
        backend.editData { open("Sing the alphabet", KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT) }
        // This waits on the backend's request log for the course detail's 200, polling every 10
        // ms.
        while (File(store, "requests.log").readLines().none { "/tv-auth/courses/1003 200" in it }) Thread.sleep(10)
        lateinit var player: Player
        backend.editData {
            player = until("the player, focused") {
                // A player alone is not enough, because a node must also hold focus before Right
                // is pressed.
                player()?.takeIf { semantics(merged = false).any { it.config.getOrNull(SemanticsProperties.Focused) == true } }
            }
            // An unset duration shows the video has not loaded yet.
            check(player.duration == C.TIME_UNSET)
            press(KeyEvent.KEYCODE_DPAD_RIGHT)
        }
        until("the duration") { player.duration.takeIf { it > 0 } }
        check(player.currentPosition >= 2_999L) { "at ${player.currentPosition}" }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        await("playing past the start") { player.isPlaying && player.currentPosition > 0 }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("paused") { !player.isPlaying && has("Paused   ·   OK to resume") }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        await("rewound to the start") { player.currentPosition == 0L && has("00:00 / 00:03") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // 10 s on from the start of a 3 s video: the app seeks to its duration (media3 stops 1 ms short).
        await("skipped to the end") { player.currentPosition >= 2_999L && player.duration == 3_000L }
    }

    // ---- driving the app ----

    private fun open(title: String, vararg moves: Int) {
        moves.forEach { press(it) }
        // Focus follows the presses asynchronously, so OK waits until the title holds it.
        until("$title focused") { focused()?.takeIf { title in it } }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * This is null until a PlayerView is in the window.
     */
    private fun player(): Player? = views(activity.window.decorView).filterIsInstance<PlayerView>().firstOrNull()?.player
}
