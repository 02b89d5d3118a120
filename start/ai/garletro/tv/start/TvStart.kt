// The start (not part of the app): a Robolectric-run JUnit test that JUnitCore runs from
// TvStartMain. Robolectric creates TvLogApplication (as StartApplication, a ProvidersFirstApplication,
// which creates the manifest's content providers first, as a device does) and MainActivity from the
// app's manifest; this class only installs the device stand-ins, keeps the main looper and clock
// running in real time, turns the commands read from standard input into remote keys, screenshots
// and text dumps, and plays the system's part where the app hands over to it: the permission
// dialog, the location and install-permission settings screens, and the package installer.
package ai.garletro.tv.start

import ai.garletro.tv.MainActivity
import ai.garletro.tv.device.AndroidIdStandIn
import ai.garletro.tv.device.PackageInstallerStandIn
import ai.garletro.tv.device.PdfRendererStandIn
import ai.garletro.tv.device.UsbDriveStandIn
import ai.garletro.tv.device.VideoDecoderStandIn
import ai.garletro.tv.device.WifiLocationStandIn
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w960dp-h540dp-land-television-xhdpi",
    application = StartApplication::class,
    shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class, PackageInstallerStandIn::class],
)
/**
 * Native graphics, so shot draws real pixels. In paused looper mode, main-looper tasks run only
 * when tick runs them.
 */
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
    /**
     * Wall-clock point, in nanoseconds, up to which Robolectric's clock has been advanced.
     */
    private var clockAt = System.nanoTime()
    /**
     * Starts at 0, so the first Wi-Fi refresh comes once the clock passes 60 s.
     */
    private var wifiRefreshedAt = 0L
    private var screen: View? = null
    private lateinit var controller: ActivityController<MainActivity>
    private val app: StartApplication get() = ApplicationProvider.getApplicationContext()

    /** The permission request the system dialog asks, and the settings screen open over MainActivity. */
    private var asking: ShadowActivity.IntentForResult? = null
    private var settings: ShadowActivity.IntentForResult? = null

    /** The package installer's sessions committed so far, and the latest. */
    private val committed = mutableSetOf<Int>()
    private var installing: Int? = null
    private val failures = mapOf(
        "failure" to PackageInstaller.STATUS_FAILURE, "blocked" to PackageInstaller.STATUS_FAILURE_BLOCKED,
        "aborted" to PackageInstaller.STATUS_FAILURE_ABORTED, "invalid" to PackageInstaller.STATUS_FAILURE_INVALID,
        "conflict" to PackageInstaller.STATUS_FAILURE_CONFLICT, "storage" to PackageInstaller.STATUS_FAILURE_STORAGE,
        "incompatible" to PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
    )

    @Test
    fun run() {
        AndroidIdStandIn.install(System.getProperty("tv.start.android-id", "5ca1ab1e0ddba11"))
        WifiLocationStandIn.install(
            WifiLocationStandIn.parse(System.getProperty("tv.start.wifi", "")),
            locationEnabled = System.getProperty("tv.start.location") != "off",
            permissionGranted = System.getProperty("tv.start.location-permission") != "denied",
        )
        System.getProperty("tv.start.usb")?.let { UsbDriveStandIn.install(File(it)) }
        if (System.getProperty("tv.start.storage-permission") == "granted") {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        VideoDecoderStandIn.install()
        // Like a TV: D-pad keys reach Compose focus only out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The window has focus, and the Compose view the view focus, as on a TV after launch.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        val activity = controller.get()
        screen = activity.window.decorView
        // Focuses the outer Compose view so D-pad keys reach Compose focus.
        activity.window.decorView.findViewRoots().firstOrNull()?.view?.requestFocus()

        val commands = LinkedBlockingQueue<String>()
        // Reads stdin on its own thread so the loop keeps ticking while no input comes. End of
        // input becomes quit, so the storage is still kept.
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine { commands.put(it) }
            commands.put("quit")
        }
        println("ready")
        try {
            loop(activity, commands)
        } finally {
            // In finally, so storage is kept even when the loop throws.
            app.keep()?.let { println("kept the app's storage in $it") }
        }
        println("bye")
    }

    private fun loop(activity: MainActivity, commands: LinkedBlockingQueue<String>) {
        while (true) {
            // Waits at most 16 ms, about one 60 Hz frame, so the app runs on when no commands
            // arrive.
            val line = commands.poll(16, TimeUnit.MILLISECONDS)?.trim()
            tick()
            playSystem(activity)
            // Blank lines and lines starting with '#' are skipped and get no "ok".
            if (line.isNullOrEmpty() || line.startsWith("#")) continue
            val word = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            // The dialog and settings branches come before the keys, so no key reaches
            // MainActivity while it is covered.
            when {
                word == "quit" -> break
                // The permission dialog: Back dismisses it, which denies.
                asking != null && (word == "allow" || word == "deny" || word == "back") -> answer(activity, word == "allow")
                asking != null && word in keys -> println("the permission dialog is open: allow | deny")
                settings != null && word == "back" -> leaveSettings(activity)
                settings != null && word in keys -> println("a settings screen is open: location on|off | installs allow|deny | back")
                word == "location" && arg in listOf("on", "off") ->
                    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(arg == "on")
                word == "installs" && arg in listOf("allow", "deny") ->
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(arg == "allow")
                // Only after a session is committed. Before that, the command falls through to the
                // help text.
                word == "install" && installing != null && (arg == "success" || arg.startsWith("fail ")) -> {
                    // success, or fail STATUS [MESSAGE]
                    val parts = arg.split(' ', limit = 3)
                    // "fail storage No room" reports STATUS_FAILURE_STORAGE with "No room", and
                    // "fail 7" reports 7. An unknown word reports STATUS_FAILURE.
                    val status = if (arg == "success") PackageInstaller.STATUS_SUCCESS
                        else failures[parts[1]] ?: parts[1].toIntOrNull() ?: PackageInstaller.STATUS_FAILURE
                    PackageInstallerStandIn.report(app, installing!!, status, parts.getOrNull(2))
                }
                word in keys -> press(activity, keys.getValue(word))
                word == "shot" && arg.isNotEmpty() -> shot(activity.window.decorView, arg)
                word == "texts" -> texts(activity.window.decorView)
                word == "wait" && arg.toDoubleOrNull() != null -> {
                    val end = System.nanoTime() + (arg.toDouble() * 1e9).toLong()
                    while (System.nanoTime() < end) { Thread.sleep(16); tick(); playSystem(activity) }
                }
                else -> println(
                    "commands: up down left right enter back menu playpause | shot NAME | texts | wait SECONDS | quit\n" +
                        "  allow | deny (the permission dialog) | location on|off | installs allow|deny (settings)\n" +
                        "  install success | install fail STATUS [MESSAGE] (the package installer; STATUS a number or " +
                        failures.keys.joinToString("|") + ")",
                )
            }
            // Every handled line, including one answered with help, ends with "ok" so the caller
            // can pair commands with replies.
            println("ok $line")
        }
    }

    /** Shows what the app hands over to the system: a permission request, a settings screen, a committed install. */
    private fun playSystem(activity: MainActivity) {
        // Each started activity is taken off Robolectric's list, so it is handled once.
        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            val action = started.intent.action
            if (action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                asking = started
                // The system dialog covers MainActivity.
                controller.pause()
                val names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
                println("permission asked: ${names.joinToString()} (allow | deny)")
                return@let
            }
            println("screen opened: $action ${started.intent.dataString.orEmpty()}".trim())
            if (action == Settings.ACTION_LOCATION_SOURCE_SETTINGS || action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                settings = started
                controller.pause().stop()
                println(
                    if (action == Settings.ACTION_LOCATION_SOURCE_SETTINGS) "location settings: location on|off, then back"
                    else "install unknown apps settings: installs allow|deny, then back",
                )
            }
        }
        // A session without a status receiver has not been committed yet and is checked again on
        // the next tick.
        app.packageManager.packageInstaller.allSessions.filter { it.sessionId !in committed }.forEach { info ->
            val session = PackageInstallerStandIn.of(app, info.sessionId)
            if (session.statusReceiver == null) return@forEach
            committed += info.sessionId
            installing = info.sessionId
            println(
                "install session ${info.sessionId} committed: ${session.written.size()} bytes of ${info.appPackageName} " +
                    "(install success | install fail STATUS [MESSAGE])",
            )
        }
    }

    /** Answers the permission dialog as the user would: the system's result reaches the app's callback, then MainActivity resumes. */
    private fun answer(activity: MainActivity, allow: Boolean) {
        val request = asking!!
        asking = null
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        // The shadow grants match the reported result, so later permission checks agree with it.
        if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        // The framework's prefix for permission requests routes this result to the permission
        // callback rather than onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        controller.resume()
        tick()
    }

    /** Back from a settings screen: MainActivity restarts, gets the screen's result if it asked for one, and resumes. */
    private fun leaveSettings(activity: MainActivity) {
        val started = settings!!
        settings = null
        // Restart before the result and the result before resume, in the order a device delivers
        // them.
        controller.restart()
        // Only an activity started for a result has a request code of 0 or above.
        if (started.requestCode >= 0) {
            // Only the install-unknown-apps screen reports OK, and only when installs are allowed.
            // The location screen always reports cancelled.
            val allowed = started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && app.packageManager.canRequestPackageInstalls()
            shadowOf(activity).receiveResult(started.intent, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        controller.resume()
        tick()
    }

    /** Advances Robolectric's clock to the wall clock, running what fell due on the main looper. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun tick() {
        // Advances by whole milliseconds and carries the rest: 2.7 ms elapsed moves the clock 2 ms
        // and keeps 0.7 ms for the next tick.
        val ms = (System.nanoTime() - clockAt) / 1_000_000
        clockAt += ms * 1_000_000
        // Task by task, each laid out after: Robolectric does not draw frames, and Compose lays out in
        // its draw pass, so each frame is laid out before the next one runs, as on a device. Then only
        // the clock moves: a task that another thread posts after the loop waits for the next tick.
        val looper = shadowOf(Looper.getMainLooper())
        val until = SystemClock.uptimeMillis() + ms
        // Runs pending tasks and any scheduled up to the new time. A next time of zero means
        // nothing is scheduled.
        while (!looper.isIdle || looper.nextScheduledTaskTime.let { it > Duration.ZERO && it.toMillis() <= until }) {
            looper.runOneTask()
            screen?.findViewRoots()?.forEach { it.measureAndLayoutForTest() }
        }
        SystemClock.setCurrentTimeMillis(until)
        screen?.findViewRoots()?.forEach { it.measureAndLayoutForTest() }
        // Refreshes the Wi-Fi scan once per 60 s of Robolectric's clock.
        if (SystemClock.elapsedRealtime() - wifiRefreshedAt > 60_000) {
            wifiRefreshedAt = SystemClock.elapsedRealtime()
            WifiLocationStandIn.refresh()
        }
    }

    private fun press(activity: MainActivity, code: Int) {
        // Both events share the down time. The up event comes after a tick, as a key held for one
        // frame.
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        tick()
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        tick()
    }

    private fun shot(root: View, name: String) {
        // A bare name goes to outDir as NAME.png. A name with a path is used as given.
        val file = File(name).let { if (it.isAbsolute || it.parent != null) it else File(outDir, "$name.png") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot ${file.absolutePath}")
    }

    /** Prints each text on screen (merged per item as TalkBack reads it); '>' marks the focused item. */
    private fun texts(root: View) {
        // Set when a focused item had text, so the bounds fallback below is skipped.
        var focusShown = false
        fun walk(node: SemanticsNode, focusedAbove: Boolean) {
            val config = node.config
            // Focus passes down, so every text inside the focused item is marked.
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
        // Searches the unmerged tree, where a focused node without text is not merged into its
        // parent.
        if (!focusShown) root.findViewRoots().firstNotNullOfOrNull { focused(it.semanticsOwner.unmergedRootSemanticsNode) }
            ?.let { println("> (focused, no text) at ${it.boundsInRoot}") }
    }

    /** The Compose roots in this view tree, outer first (a Compose root may hold views holding more). */
    private fun View.findViewRoots(): List<ViewRootForTest> =
        listOfNotNull(this as? ViewRootForTest) +
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findViewRoots() } }.orEmpty()
}
