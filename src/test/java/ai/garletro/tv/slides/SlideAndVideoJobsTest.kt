package ai.garletro.tv.slides

import ai.garletro.tv.MainActivity
import ai.garletro.tv.data.course.PptMediaRect
import ai.garletro.tv.device.AndroidIdStandIn
import ai.garletro.tv.device.AndroidKeyStoreStandIn
import ai.garletro.tv.device.VideoDecoderStandIn
import ai.garletro.tv.device.WifiLocationStandIn
import ai.garletro.tv.ui.overlayFrame
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackendStandIn
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The slide and video jobs from the session home, as MainActivity joins them, against the backend
 * stand-in: each test signs a fresh TV in and drives it with remote keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlideAndVideoJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var backend: BackendStandIn
    private lateinit var activity: MainActivity
    private var clockAt = System.nanoTime()

    companion object {
        /** TvLogging reads tv.api.origin once per JVM: every test's backend takes that port. */
        @BeforeClass @JvmStatic
        fun pickOrigin() {
            if (System.getProperty("tv.api.origin")?.substringAfterLast(':')?.toIntOrNull() == null) {
                System.setProperty("tv.api.origin", "https://localhost:${ServerSocket(0).use { it.localPort }}")
            }
        }
    }

    @Before
    fun signIn() {
        val port = System.getProperty("tv.api.origin").substringAfterLast(':').toInt()
        backend = BackendStandIn(File("../stubs/backend/data.json"), tmp.newFolder(), port).apply { start() }
        backend.editData { it.addProperty("pollIntervalSec", 1) }
        AndroidIdStandIn.install()
        AndroidKeyStoreStandIn.install()
        VideoDecoderStandIn.install()
        WifiLocationStandIn.install(listOf(WifiLocationStandIn.AccessPoint("02:00:00:00:03:01", "Room 3", -45)))
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(2) { backend.approve(until("a pairing code") { backend.pendingUserCodes().firstOrNull() }) }
        until("the first course card focused") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @After
    fun stop() {
        activity.finish()
        tick()
        backend.stop()
    }

    @Test
    fun pptFallsBackToSlidesWhoseArrowsCounterAndMediaWork() {
        open("Letter sounds", KeyEvent.KEYCODE_DPAD_RIGHT)
        await("the web viewer opening") { has("Opening PPT…") }
        // Robolectric's WebView draws nothing, so the viewer's 15 s deadline hands over to the slides.
        await("slide 1 of 3 shown", 45_000) { has("1/3") && !has("Loading fallback pages") }
        check(tagged("ppt-media-2-1") == null)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val media = until("slide 2's media item") { tagged("ppt-media-2-1") }
        check(has("2/3"))
        val viewer = tagged("ppt-slide-viewer")!!
        val frame = overlayFrame(PptMediaRect(1200, 300, 640, 360), viewer.size.width, viewer.size.height)
        val origin = viewer.boundsInRoot.roundToIntRect().topLeft
        assertEquals(IntRect(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height).translate(origin),
            media.boundsInRoot.roundToIntRect())
        val player = until("the media player") { player() }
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
        open("Sing the alphabet", KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        val player = until("the player") { player() }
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
        until("$title focused") { focused()?.takeIf { title in it } }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Checks first, then lets the main looper run (with the clock following the wall clock). */
    private fun <T : Any> until(what: String, timeoutMs: Long = 30_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "No $what; screen: ${nodes()}" }
            Thread.sleep(10)
            tick()
        }
    }

    private fun await(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) =
        until(what, timeoutMs) { true.takeIf { condition() } }

    private fun tick() {
        val ms = (System.nanoTime() - clockAt) / 1_000_000
        clockAt += ms * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Nothing draws under Robolectric, and Compose lays out from its draw pass: do what a frame would.
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
    }

    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        tick()
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        tick()
    }

    private fun has(text: String) = nodes().any { text in it.first }

    private fun focused(): String? = nodes().firstOrNull { it.second }?.first

    /** Each text on screen, merged per item, and whether it is focused. */
    private fun nodes(): List<Pair<String, Boolean>> = semantics(merged = true).mapNotNull { node ->
        val config = node.config
        val parts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (parts.isEmpty()) null else parts.joinToString(" | ") to (config.getOrNull(SemanticsProperties.Focused) == true)
    }

    private fun tagged(tag: String): SemanticsNode? =
        semantics(merged = false).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun semantics(merged: Boolean): List<SemanticsNode> {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap {
            (if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode).all()
        }
    }

    private fun player(): Player? = views(activity.window.decorView).filterIsInstance<PlayerView>().firstOrNull()?.player

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())
}
