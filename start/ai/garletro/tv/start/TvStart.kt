// The start (not part of the app): a Robolectric-run JUnit test that JUnitCore runs from
// TvStartMain. Robolectric creates TvLogApplication (as ProvidersFirstApplication, which creates the
// manifest's content providers first, as a device does) and MainActivity from the app's manifest; this
// class only installs the device stand-ins, keeps the main looper and clock running in real time,
// and turns the commands read from standard input into remote keys, screenshots and text dumps.
package ai.garletro.tv.start

import ai.garletro.tv.MainActivity
import ai.garletro.tv.device.AndroidIdStandIn
import ai.garletro.tv.device.PdfRendererStandIn
import ai.garletro.tv.device.UsbDriveStandIn
import ai.garletro.tv.device.VideoDecoderStandIn
import ai.garletro.tv.device.WifiLocationStandIn
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class TvStart {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "enter" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        "menu" to KeyEvent.KEYCODE_MENU, "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    )
    private val outDir = File(System.getProperty("tv.start.dir", "target/start"))
    private var clockAt = System.nanoTime()
    private var wifiRefreshedAt = 0L
    private var screen: View? = null

    @Test
    fun run() {
        AndroidIdStandIn.install(System.getProperty("tv.start.android-id", "5ca1ab1e0ddba11"))
        WifiLocationStandIn.install(
            WifiLocationStandIn.parse(System.getProperty("tv.start.wifi", "")),
            locationEnabled = System.getProperty("tv.start.location") != "off",
        )
        System.getProperty("tv.start.usb")?.let { UsbDriveStandIn.install(File(it)) }
        VideoDecoderStandIn.install()
        // Like a TV: D-pad keys reach Compose focus only out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The window has focus, and the Compose view the view focus, as on a TV after launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        screen = activity.window.decorView
        activity.window.decorView.findViewRoots().firstOrNull()?.view?.requestFocus()

        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine { commands.put(it) }
            commands.put("quit")
        }
        println("ready")
        while (true) {
            val line = commands.poll(16, TimeUnit.MILLISECONDS)?.trim()
            tick()
            if (line.isNullOrEmpty() || line.startsWith("#")) continue
            val word = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            when {
                word == "quit" -> break
                word in keys -> press(activity, keys.getValue(word))
                word == "shot" && arg.isNotEmpty() -> shot(activity.window.decorView, arg)
                word == "texts" -> texts(activity.window.decorView)
                word == "wait" && arg.toDoubleOrNull() != null -> {
                    val end = System.nanoTime() + (arg.toDouble() * 1e9).toLong()
                    while (System.nanoTime() < end) { Thread.sleep(16); tick() }
                }
                else -> println("commands: up down left right enter back menu playpause | shot NAME | texts | wait SECONDS | quit")
            }
            println("ok $line")
        }
        println("bye")
    }

    /** Advances Robolectric's clock to the wall clock, running what fell due on the main looper. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun tick() {
        val ms = (System.nanoTime() - clockAt) / 1_000_000
        if (ms > 0) {
            clockAt += ms * 1_000_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        } else {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Robolectric does not draw frames, and Compose lays out in its draw pass: lay out as a frame would.
        screen?.findViewRoots()?.forEach { it.measureAndLayoutForTest() }
        if (SystemClock.elapsedRealtime() - wifiRefreshedAt > 60_000) {
            wifiRefreshedAt = SystemClock.elapsedRealtime()
            WifiLocationStandIn.refresh()
        }
    }

    private fun press(activity: MainActivity, code: Int) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        tick()
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        tick()
    }

    private fun shot(root: View, name: String) {
        val file = File(name).let { if (it.isAbsolute || it.parent != null) it else File(outDir, "$name.png") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot ${file.absolutePath}")
    }

    /** Prints each text on screen (merged per item as TalkBack reads it); '>' marks the focused item. */
    private fun texts(root: View) {
        var focusShown = false
        fun walk(node: SemanticsNode, focusedAbove: Boolean) {
            val config = node.config
            val focused = focusedAbove || config.getOrNull(SemanticsProperties.Focused) == true
            val parts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
                config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (parts.isNotEmpty()) println((if (focused) "> " else "  ") + parts.joinToString(" | "))
            if (parts.isNotEmpty() && focused) focusShown = true
            node.children.forEach { walk(it, focused) }
        }
        root.findViewRoots().forEach { walk(it.semanticsOwner.rootSemanticsNode, false) }
        fun focused(node: SemanticsNode): SemanticsNode? =
            node.takeIf { it.config.getOrNull(SemanticsProperties.Focused) == true }
                ?: node.children.firstNotNullOfOrNull { focused(it) }
        if (!focusShown) root.findViewRoots().firstNotNullOfOrNull { focused(it.semanticsOwner.unmergedRootSemanticsNode) }
            ?.let { println("> (focused, no text) at ${it.boundsInRoot}") }
    }

    /** The Compose roots in this view tree, outer first (a Compose root may hold views holding more). */
    private fun View.findViewRoots(): List<ViewRootForTest> =
        listOfNotNull(this as? ViewRootForTest) +
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findViewRoots() } }.orEmpty()
}
