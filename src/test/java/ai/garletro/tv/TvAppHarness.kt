package ai.garletro.tv

import ai.garletro.tv.device.AndroidIdStandIn
import ai.garletro.tv.device.AndroidKeyStoreStandIn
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
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity against the backend stand-in, driven as the remote drives it: the harness the app's job tests share. */
abstract class TvAppHarness {
    @get:Rule val tmp = TemporaryFolder()
    protected lateinit var backend: BackendStandIn
    protected lateinit var store: File
    protected var controller: ActivityController<MainActivity>? = null
    protected val activity: MainActivity get() = controller!!.get()
    /**
     * The nanoTime the looper clock was last advanced to. tick moves it on by whole milliseconds
     * only.
     */
    private var clockAt = System.nanoTime()

    companion object {
        /** TvLogging reads tv.api.origin once, as the application starts: every test's backend takes that port. */
        @BeforeClass @JvmStatic
        fun pickOrigin() {
            // An origin already set, e.g. by an earlier class, is kept if it ends in a port.
            // Otherwise a free port is taken. The port is released at once, so the backend binds
            // it later.
            if (System.getProperty("tv.api.origin")?.substringAfterLast(':')?.toIntOrNull() == null) {
                System.setProperty("tv.api.origin", "https://localhost:${ServerSocket(0).use { it.localPort }}")
            }
        }
    }

    /** Starts the backend stand-in on the port of tv.api.origin, keeping its data and requests.log in [store]. */
    protected fun startBackendStandIn() {
        // pickOrigin has run before any test, so the property is set here.
        val port = System.getProperty("tv.api.origin").substringAfterLast(':').toInt()
        store = tmp.newFolder()
        // This path is relative to the working directory of the test run.
        backend = BackendStandIn(File("../stubs/backend/data.json"), store, port).apply { start() }
    }

    protected fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /** A fresh TV in Room 3, activated and with the teacher logged in, on the first course card. */
    protected fun signIn() {
        startBackendStandIn()
        // A one-second poll keeps pairing and session waits short.
        backend.editData { it.addProperty("pollIntervalSec", 1) }
        AndroidIdStandIn.install()
        AndroidKeyStoreStandIn.install()
        WifiLocationStandIn.install(listOf(WifiLocationStandIn.AccessPoint("02:00:00:00:03:01", "Room 3", -45)))
        // The app runs out of touch mode, as a remote-driven TV does, so focus can land on the
        // first card.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        launch()
        // There are two approvals: first the device activation code, then the teacher login code.
        repeat(2) { backend.approve(until("a pairing code") { backend.pendingUserCodes().firstOrNull() }) }
        until("the first course card focused") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @After
    fun stop() {
        // Destroyed and drained: Compose's process-wide frame clock outlives the test; let a frame it
        // still awaits run, or the next test never recomposes.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        backend.stop()
    }

    /** Checks first, then lets the main looper run (with the clock following the wall clock). */
    protected fun <T : Any> until(what: String, timeoutMs: Long = 60_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The value is tried before the deadline check, so a ready value returns even when
            // timeoutMs is 0.
            value()?.let { return it }
            // On timeout, the message lists every screen text, with "> " marking the focused one.
            check(System.currentTimeMillis() < end) { "No $what; screen: " + nodes().map { (if (it.second) "> " else "") + it.first } }
            Thread.sleep(10)
            tick()
        }
    }

    protected fun await(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) =
        until(what, timeoutMs) { true.takeIf { condition() } }

    protected fun tick() {
        // Whole milliseconds only, with the remainder kept in clockAt. For example, 2.7 ms elapsed
        // advances the looper 2 ms, and the 0.7 ms counts next time.
        val ms = (System.nanoTime() - clockAt) / 1_000_000
        clockAt += ms * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Nothing draws under Robolectric, and Compose lays out from its draw pass: do what a frame would.
        controller?.let { views(it.get().window.decorView).filterIsInstance<ViewRootForTest>().forEach { r -> r.measureAndLayoutForTest() } }
    }

    /** Presses and releases a key, running [whileHeld] (by default a frame) between the two. */
    protected fun press(code: Int, whileHeld: () -> Unit = { tick() }) {
        // Down and up share the down time, as a real press does. The up's event time is when
        // whileHeld returns.
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        whileHeld()
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        tick()
    }

    protected fun has(text: String) = texts().any { text in it }

    /**
     * This is the first focused node in tree order. It is null when no node with text is focused.
     */
    protected fun focused(): String? = nodes().firstOrNull { it.second }?.first

    protected fun texts(): List<String> = nodes().map { it.first }

    /** Each text on screen, merged per item as TalkBack reads it, and whether it is focused. */
    protected fun nodes(): List<Pair<String, Boolean>> = semantics(merged = true).mapNotNull { node ->
        val config = node.config
        val parts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        // Nodes without text or content description are dropped. Several parts join with " | ",
        // e.g. "2 | 2".
        if (parts.isEmpty()) null else parts.joinToString(" | ") to (config.getOrNull(SemanticsProperties.Focused) == true)
    }

    /**
     * Unmerged, so a tag on a child inside a merged item is still found.
     */
    protected fun tagged(tag: String): SemanticsNode? =
        semantics(merged = false).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Every semantics node on screen, in order, merged per item or not. */
    protected fun semantics(merged: Boolean): List<SemanticsNode> {
        // Depth-first, with each parent before its children.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap {
            (if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode).all()
        }
    }

    protected fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())
}
