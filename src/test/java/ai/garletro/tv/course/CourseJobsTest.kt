package ai.garletro.tv.course

import ai.garletro.tv.MainActivity
import ai.garletro.tv.device.AndroidIdStandIn
import ai.garletro.tv.device.AndroidKeyStoreStandIn
import ai.garletro.tv.device.PdfRendererStandIn
import ai.garletro.tv.device.WifiLocationStandIn
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackendStandIn
import com.google.gson.JsonArray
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
import org.robolectric.android.controller.ActivityController

/**
 * The course jobs from the session home, as MainActivity joins them, against the backend stand-in:
 * each test signs a fresh TV in (activation, then teacher login) and drives it with remote keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourseJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var backend: BackendStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    private var clockAt = System.nanoTime()

    companion object {
        /** TvLogging reads tv.api.origin once, as the application starts: every test's backend takes that port. */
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
        WifiLocationStandIn.install(listOf(WifiLocationStandIn.AccessPoint("02:00:00:00:03:01", "Room 3", -45)))
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(2) { backend.approve(until("a pairing code") { backend.pendingUserCodes().firstOrNull() }) }
        until("the first course card focused") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        // Compose's frame clock outlives the test: let a frame it still awaits run, or the next test never recomposes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        backend.stop()
    }

    @Test
    fun catalogListsPackagesSubPackagesAndCoursesAndTakesFocus() {
        val shown = texts().joinToString("\n")
        listOf("Phonics Starter", "Unit 1: Letters", "40%", "Letter sounds", "Sing the alphabet", "Unit 2: Words")
            .forEach { check(it in shown) { "$it missing from\n$shown" } }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        until("the next card focused") { focused()?.takeIf { "Letter sounds" in it } }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        until("the next row focused") { focused()?.takeIf { "Worksheet pack" in it } }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        until("the second package's course focused") { focused()?.takeIf { "Count to ten" in it } }
        check(has("Numbers") && has("Counting"))
    }

    @Test
    fun refreshReloadsAndAFailedLoadOffersRetry() {
        press(KeyEvent.KEYCODE_DPAD_UP)
        until("refresh focused") { focused()?.takeIf { "刷新" in it } }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("a second catalog load") { catalogLoads().takeIf { it == 2 } }
        until("the catalog again") { focused()?.takeIf { "Letters A to E" in it } }

        var packages: JsonArray? = null
        backend.editData { packages = it.remove("packages") as JsonArray }
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("retry offered and focused") { focused()?.takeIf { it == "Retry" } }
        backend.editData { it.add("packages", packages) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("the catalog after retry") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @Test
    fun pdfCourseTurnsPagesPicksFromRailZoomsAndLeaves() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("page 1 of 3") { has("1 / 3") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        await("page 2") { has("2 / 3") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("the rail on the current page") { focused()?.takeIf { it == "2 | 2" || it == "2" } }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("page 3 picked") { has("3 / 3") }
        check(!has("Select a page"))
        press(KeyEvent.KEYCODE_MENU)
        await("150% zoom") { has("150%") }
        press(KeyEvent.KEYCODE_DPAD_LEFT) // pans while zoomed instead of paging
        press(KeyEvent.KEYCODE_MENU)
        await("200% zoom on page 3") { has("3 / 3   ·   200%") }
        press(KeyEvent.KEYCODE_BACK)
        await("back to 100%") { has("OK to select page") }
        press(KeyEvent.KEYCODE_BACK)
        until("the catalog") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @Test
    fun expiredSignedUrlReloadsTheDetailOnceAndOpens() {
        backend.editData { it.addProperty("signedUrlExpiresInSec", 0) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The app resumes on the main looper only when it is idled, so the link is fixed before the retry.
        until("the first detail") { requests().firstOrNull { "/tv-auth/courses/1001 200" in it } }
        backend.editData { it.addProperty("signedUrlExpiresInSec", 600) }
        await("page 1 of 3") { has("1 / 3") }
        val course = requests().filter { "/courses/1001 " in it || "/files/1001/" in it }.map { it.substringAfterLast(' ') }
        assertEquals(listOf("200", "403", "200", "200"), course)
    }

    @Test
    fun imageCourseShowsTheImage() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("the image") { has("Back to exit") && has("Picture words") && !has("Loading image…") }
        check(texts().none { "Failed" in it || "Unrecognized" in it }) { texts().toString() }
    }

    @Test
    fun unsupportedTypeShowsItsMessage() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        until("the attachment focused") { focused()?.takeIf { "Worksheet pack" in it } }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("the message") { has("Attachment courseware isn't supported on the TV yet. Please open it on a computer.") }
    }

    @Test
    fun sessionEndedDuringCatalogLoadReturnsToSignIn() {
        backend.endSession()
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("a new teacher sign-in code") { backend.pendingUserCodes().firstOrNull() }
        await("the catalog gone") { !has("Phonics Starter") }
        check(requests().any { it.endsWith("/tv-auth/courses 403") })
    }

    // ---- driving the app ----

    private fun requests() = File(tmp.root.listFiles()!!.single(), "requests.log").readLines()

    private fun catalogLoads() = requests().count { it.endsWith("/tv-auth/courses 200") }

    /** Checks first, then lets the main looper run (with the clock following the wall clock). */
    private fun <T : Any> until(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "No $what; screen: " + nodes().map { (if (it.second) "> " else "") + it.first } }
            Thread.sleep(10)
            tick()
        }
    }

    private fun tick() {
        val ms = (System.nanoTime() - clockAt) / 1_000_000
        clockAt += ms * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Nothing draws under Robolectric, and Compose lays out from its draw pass: do what a frame would.
        activity.window.decorView.roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        tick()
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        tick()
    }

    private fun await(what: String, condition: () -> Boolean) = until(what) { true.takeIf { condition() } }

    private fun has(text: String) = texts().any { text in it }

    private fun focused(): String? = nodes().firstOrNull { it.second }?.first

    private fun texts(): List<String> = nodes().map { it.first }

    /** Each text on screen, merged per item as TalkBack reads it, and whether it is focused. */
    private fun nodes(): List<Pair<String, Boolean>> {
        val found = mutableListOf<Pair<String, Boolean>>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            val parts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (parts.isNotEmpty()) found += parts.joinToString(" | ") to (config.getOrNull(SemanticsProperties.Focused) == true)
            node.children.forEach(::walk)
        }
        activity.window.decorView.roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return found
    }

    private fun View.roots(): List<ViewRootForTest> =
        if (this is ViewRootForTest) listOf(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).roots() } }.orEmpty()
}
