package ai.garletro.tv.ui

import ai.garletro.tv.TvAppHarness
import ai.garletro.tv.auth.AndroidKeystoreCredentialStore
import ai.garletro.tv.auth.DeviceFingerprintProvider
import ai.garletro.tv.auth.DeviceTokenManager
import ai.garletro.tv.auth.SharedPrefsMinSupportedVersionStore
import ai.garletro.tv.auth.TvAuthApiFactory
import ai.garletro.tv.auth.TvAuthViewModel
import ai.garletro.tv.auth.TvSessionRepository
import ai.garletro.tv.data.course.CourseFileCache
import ai.garletro.tv.data.course.CourseRepository
import ai.garletro.tv.data.course.PptSlideImageLoader
import ai.garletro.tv.data.update.AndroidApkInstaller
import ai.garletro.tv.data.update.AppUpdateRepository
import ai.garletro.tv.data.update.SharedPrefsPendingInstallStore
import ai.garletro.tv.device.AndroidIdStandIn
import ai.garletro.tv.device.AndroidKeyStoreStandIn
import ai.garletro.tv.device.PdfRendererStandIn
import ai.garletro.tv.device.UsbDriveStandIn
import ai.garletro.tv.device.WifiLocationStandIn
import ai.garletro.tv.device.WifiLocationStandIn.AccessPoint
import ai.garletro.tv.location.WifiFingerprintScanner
import ai.garletro.tv.logging.LogSession
import ai.garletro.tv.ui.course.CourseViewModel
import ai.garletro.tv.ui.theme.MagiBoxTvTheme
import ai.garletro.tv.ui.update.UpdateViewModel
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackendStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The screens as TvRoot joins them, driven by a TvAuthViewModel over a real TvSessionRepository
 * against the backend stand-in; the test answers the callbacks MainActivity would answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class],
)
/**
 * Native graphics give real pixels in screenshots, which the QR decode and the watermark colour
 * checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvRootTest {
    @get:Rule val tmp = TemporaryFolder()
    // The repository publishes from IO threads. A dispatcher that queues keeps the collectors it
    // resumes, and so Compose's frames, on the main thread that pumps the test clock, as on a TV.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    private lateinit var origin: String
    private lateinit var auth: TvAuthViewModel
    private lateinit var activity: ComponentActivity
    private var scenario: ActivityScenario<ComponentActivity>? = null
    /**
     * Compose state, so setting it recomposes TvRoot the way MainActivity's permission result
     * would.
     */
    private var storageGranted by mutableStateOf(false)
    /**
     * The callbacks TvRoot asked for, in the order it asked.
     */
    private val asked = mutableListOf<String>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        WifiLocationStandIn.install(listOf(ROOM_3))
        AndroidIdStandIn.install()
        val port = System.getProperty("tv.api.origin").substringAfterLast(':').toInt()
        backend = BackendStandIn(File("../stubs/backend/data.json"), tmp.newFolder(), port).apply { start() }
        origin = backend.origin
        // No newer app is published, so no update prompt covers the screens.
        backend.editData {
            it.addProperty("pollIntervalSec", 1)
            it.getAsJsonObject("update").addProperty("versionCode", 10505)
        }
    }

    @After
    fun tearDown() {
        // scenario is null when a test failed before it launched anything.
        scenario?.close()
        backend.stop()
    }

    /** MainActivity's view models and TvRoot call, with the app's API aimed at the stand-in. */
    private fun launch(io: CoroutineDispatcher = Dispatchers.IO) {
        // A plain activity to host TvRoot, registered like the app's own.
        shadowOf(context.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = context.packageName },
        )
        // Like a TV: D-pad keys reach Compose focus only out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // onActivity runs show on the main thread, before any test step waits for the screen.
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { show(it, io) }
    }

    /**
     * Builds the app's object graph by hand: the credential store and token manager are shared by
     * the session and course repositories, and the course repository calls back into auth to
     * recheck the session.
     */
    private fun show(activity: ComponentActivity, io: CoroutineDispatcher) {
        this.activity = activity
        val client = OkHttpClient()
        val api = TvAuthApiFactory.create(origin, client)
        val credentials = AndroidKeystoreCredentialStore(context)
        val tokens = DeviceTokenManager(api, credentials, Clock.systemUTC())
        val scanner = WifiFingerprintScanner(context)
        // The io dispatcher is injected so that one test can hold the repository's work until the
        // loading screen has been seen.
        val repository = TvSessionRepository(
            api, credentials, tokens, Clock.systemUTC(), io, { DeviceFingerprintProvider.read(context) },
            Build.MODEL, 10505, SharedPrefsMinSupportedVersionStore(context),
            LogSession(10505, System::currentTimeMillis, { DeviceFingerprintProvider.read(context) }),
            wifiProvider = { scanner.scan() },
        )
        // The view models are scoped to the activity through ViewModelProvider, as MainActivity's
        // would be.
        auth = ViewModelProvider(activity, TvAuthViewModel.Factory(repository))[TvAuthViewModel::class.java]
        val courses = ViewModelProvider(
            activity,
            CourseViewModel.Factory(CourseRepository(api, tokens, auth::checkSessionNow), CourseFileCache(context, client)),
        )[CourseViewModel::class.java]
        val updateRepository = AppUpdateRepository(client, tmp.newFolder(), "$origin/updates/latest.json", { Long.MAX_VALUE })
        val updates = ViewModelProvider(
            activity,
            UpdateViewModel.Factory(
                10505, updateRepository::fetchManifest, { m, progress -> updateRepository.download(m, progress) },
                AndroidApkInstaller(context), SharedPrefsPendingInstallStore(context),
                updateRepository::cleanStaleDownloads, System::currentTimeMillis, Dispatchers.IO,
            ),
        )[UpdateViewModel::class.java]
        activity.setContent {
            MagiBoxTvTheme {
                TvRoot(
                    viewModel = auth,
                    courseViewModel = courses,
                    pptSlideImageLoader = PptSlideImageLoader(context, client),
                    updateViewModel = updates,
                    storageGranted = storageGranted,
                    onRequestWifiPermission = { asked += "location permission" },
                    onOpenLocationSettings = { asked += "location settings" },
                    onRequestStoragePermission = { asked += "storage permission" },
                    onOpenUnknownSourcesSettings = { asked += "unknown sources" },
                )
            }
        }
    }

    /**
     * Waits up to 30 s for at least one node with the text, or containing it when substring is
     * true.
     */
    private fun await(text: String, substring: Boolean = false) {
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        // The effects of the frame that showed the text, such as its focus request, start on the next.
        compose.mainClock.advanceTimeByFrame()
    }

    /**
     * True when a node whose text contains the given text also has focus.
     */
    private fun focused(text: String) =
        compose.onAllNodes(hasText(text, substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty()

    /**
     * single() fails unless exactly one pairing code is pending when the title appears.
     */
    private fun approve(title: String) {
        await(title)
        backend.approve(backend.pendingUserCodes().single())
    }

    /**
     * Sign-in is two approvals: first the device activation, then the teacher sign-in.
     */
    private fun signIn() {
        launch()
        approve("Activate this TV")
        approve("Teacher sign-in")
    }

    /**
     * Sends down then up through the activity, the same path a remote key takes, then lets the
     * recomposition settle before the next check.
     */
    private fun press(code: Int) {
        compose.runOnUiThread {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    /**
     * The bitmap is as large as the decor view in pixels; drawing runs on the UI thread.
     */
    private fun screenshot(): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            // Lets a frame fall due, so the window draws what the screen holds now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        }
    }

    @Test
    fun startShowsLoadingThenAScannablePairingCodeInGroupsWithACountdown() {
        // The repository's work waits until Loading has been seen.
        val held = CountDownLatch(1)
        // Each dispatched block waits on an IO thread until the latch opens, so the repository
        // can't leave Loading before the test has seen it.
        launch(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) =
                Dispatchers.IO.dispatch(context) { held.await(); block.run() }
        })
        await("Connecting to MagiBox")
        held.countDown()
        await("Activate this TV")
        val code = backend.pendingUserCodes().single()
        // The code is shown as its first three characters, a space and the rest, so a code ABCDEF
        // would read "ABC DEF".
        compose.onNodeWithText("${code.take(3)} ${code.drop(3)}").assertIsDisplayed()

        // A shot may catch a frame drawn before the code was laid out: shots are taken until one holds it.
        fun decodeShot() = runCatching {
            val shot = screenshot()
            // Copies the shot's ARGB pixels for zxing's luminance source.
            val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            MultiFormatReader().decode(
                BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels))),
                mapOf(DecodeHintType.TRY_HARDER to true),
            ).text
        }.getOrNull()
        var qr: String? = null
        // Keeps the latest decode, so qr holds the first shot that decoded.
        compose.waitUntil(10_000) { decodeShot().also { qr = it } != null }
        assertEquals("$origin/teacher/approve?code=$code", qr)

        // The single countdown node's text; the "0" after "in" matches a countdown shown under ten
        // minutes.
        fun countdown() = compose.onAllNodesWithText("Pairing code expires in 0", substring = true)
            .fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        val first = countdown()
        // The minutes digit must be 4 or 5, followed by the version suffix v1.5.5.
        assertTrue(first, first.matches(Regex("Pairing code expires in 0[45]:\\d\\d  ·  v1\\.5\\.5")))
        // The text must change within 5 s, which shows the countdown is ticking.
        compose.waitUntil(5_000) { countdown() != first }
    }

    @Test
    fun sessionHomeShowsTheClassAndTheDpadReachesTeacherSwitchAndEndClass() {
        signIn()
        await("Teacher Ms. Chen")
        compose.onNodeWithText("Campus #7  ·  Classroom TV #1  ·  v1.5.5").assertIsDisplayed()
        // Once the catalog has taken focus, Up leads to the session buttons.
        compose.waitUntil(10_000) { focused("Letters A to E") }
        // Up to three Ups until either session button has focus; whether End Class or Teacher
        // Switch is reached first depends on layout, so Left corrects the first case.
        repeat(3) { if (!focused("Teacher Switch") && !focused("End Class")) press(KeyEvent.KEYCODE_DPAD_UP) }
        if (focused("End Class")) press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(focused("Teacher Switch"))
        // Down leads back into the catalog's cards, not onto the list itself.
        repeat(3) { if (!focused("Letters A to E")) press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(focused("Letters A to E"))
        repeat(3) { if (!focused("Teacher Switch")) press(KeyEvent.KEYCODE_DPAD_UP) }
        assertTrue(focused("Teacher Switch"))
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focused("End Class"))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("Teacher sign-in")
        assertEquals(0, backend.endSession())
    }

    @Test
    fun teacherSwitchShowsItsTitleAndFocusesCancel() {
        signIn()
        await("Teacher Switch")
        compose.onNodeWithText("Teacher Switch").performClick()
        await("Switch teacher")
        compose.onNodeWithText("Teacher Ms. Chen is still in class").assertIsDisplayed()
        compose.onNodeWithText("Cancel teacher switch").assertIsFocused()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("Teacher Ms. Chen")
    }

    @Test
    fun environmentCheckButtonsAskForLocationOpenSettingsRescanAndSignInAgain() {
        // Location permission starts out denied, so the first button offered asks for it.
        WifiLocationStandIn.install(listOf(ROOM_3), permissionGranted = false)
        signIn()
        fun tap(label: String, before: () -> Unit = {}) {
            await(label)
            compose.onNodeWithText(label).assertIsFocused()
            before()
            press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        tap("Allow WiFi scan")
        assertEquals(listOf("location permission"), asked)
        // The user allows it with location off; MainActivity then rechecks.
        WifiLocationStandIn.install(listOf(ROOM_3), locationEnabled = false)
        auth.retryEnvironmentCheck()
        tap("Open location settings")
        assertEquals("location settings", asked.last())
        // Back from settings with location on, but no Wi-Fi in range.
        WifiLocationStandIn.install(emptyList())
        auth.retryEnvironmentCheck()
        // A rescan that sees another network can only be resolved by signing in again.
        tap("Scan again") { WifiLocationStandIn.install(listOf(AccessPoint("02:00:00:00:09:09", "Elsewhere", -40))) }
        // Room 3 is back in range before Log in again, so signing in leads to the session home.
        tap("Log in again") { WifiLocationStandIn.install(listOf(ROOM_3)) }
        await("Teacher Ms. Chen")
    }

    @Test
    fun offlineShowsRetryThatReconnects() {
        val port = URI(origin).port
        backend.stop()
        launch()
        await("Can't connect right now")
        compose.onNodeWithText("Retry").assertIsFocused()
        // Started again before Retry is pressed, so the retry reaches it.
        backend = BackendStandIn(File("../stubs/backend/data.json"), tmp.newFolder(), port).apply { start() }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("Activate this TV")
    }

    @Test
    fun blockedDeviceShowsTheBlockedScreen() {
        signIn()
        await("Teacher Ms. Chen")
        backend.blockDevice()
        auth.checkSessionNow()
        await("Device unavailable")
        compose.onNodeWithText("administrator", substring = true).assertIsDisplayed()
    }

    @Test
    fun usbSwitchAsksForStorageThenListsFoldersVideosAndPdfs() {
        // The drive has two folders holding one and two videos, a valid two-page PDF, a corrupt
        // PDF, an mkv and a txt file; the test expects the txt file to be left out of the listing.
        val drive = tmp.newFolder("drive")
        File(drive, "Unit 1").mkdir()
        File(drive, "Unit 1/song.mp4").writeText("v")
        File(drive, "Unit 2").mkdir()
        File(drive, "Unit 2/rhyme.mp4").writeText("v")
        File(drive, "Unit 2/chant.mp4").writeText("v")
        PDDocument().use { pdf -> repeat(2) { pdf.addPage(PDPage()) }; pdf.save(File(drive, "lesson.pdf")) }
        File(drive, "broken.pdf").writeText("%PDF-1.4 broken")
        File(drive, "clip.mkv").writeText("v")
        File(drive, "notes.txt").writeText("t")
        signIn()
        await("USB courseware")
        compose.onNodeWithText("USB courseware").performClick()
        // storageGranted is still false, so the click only asks for permission.
        assertEquals(listOf("storage permission"), asked)
        // The user allows it; MainActivity's permission result sets storageGranted.
        UsbDriveStandIn.install(drive, "Class USB")
        storageGranted = true
        await("USB drive: Class USB")
        await("lesson.pdf", substring = true)
        // "1 item" is the count under Unit 1.
        listOf("Unit 1", "1 item", "clip.mkv").forEach { compose.onNodeWithText(it, true).assertExists() }
        assertTrue(compose.onAllNodesWithText("notes.txt", true).fetchSemanticsNodes().isEmpty())
        // Focus is in the grid: Right moves to the second card, and OK opens it.
        compose.waitUntil(10_000) { focused("Unit 1") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focused("Unit 2"))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("rhyme.mp4", substring = true)
        press(KeyEvent.KEYCODE_BACK)
        await("lesson.pdf", substring = true)
        // "Unit " matches either folder card, since focus may return to either one.
        compose.waitUntil(10_000) { focused("Unit ") }
        // A page picked from the PDF reader's rail leaves focus on the reader, so Menu still zooms.
        compose.onNodeWithText("lesson.pdf", true).performClick()
        await("1 / 2", substring = true)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("Select a page")
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("2 / 2", substring = true)
        press(KeyEvent.KEYCODE_MENU)
        await("150%", substring = true)
        // Back resets the zoom, then leaves. A corrupt PDF says so and leaves no descriptor open on it.
        repeat(2) { press(KeyEvent.KEYCODE_BACK) }
        compose.onNodeWithText("broken.pdf", true).performClick()
        await("The file may be corrupted.", substring = true)
        // /proc/self/fd holds one symbolic link for each descriptor the test process has open;
        // links that vanish or can't be read are skipped.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
        assertTrue(open.none { it.endsWith("broken.pdf") })
    }

    @Test
    fun watermarkTextAndLogoAreDrawnOverTheSession() {
        signIn()
        await("Teacher Ms. Chen")
        compose.onNodeWithTag(CLASS_WATERMARK_TAG).assertIsDisplayed()
        // Left of the content only the background and the slanted watermark text are drawn; the
        // session's logo is drawn faintly over the middle of the screen.
        fun mostCommon(colors: List<Int>) = colors.groupingBy { it }.eachCount().maxBy { it.value }.key
        var margin = emptyList<Int>()
        compose.waitUntil(10_000) {
            val shot = screenshot()
            fun colors(xs: IntRange, ys: IntRange) = xs.flatMap { x -> ys.map { y -> shot.getPixel(x, y) } }
            // The margin sample is the left 90 px over rows 400–1079; the other sample is a band
            // at x 500–1399, rows 1062–1079.
            margin = colors(0 until 90, 400 until 1080)
            // Shots are taken again until the band's most common colour differs from the margin's.
            mostCommon(colors(500 until 1400, 1062 until 1080)) != mostCommon(margin)
        }
        // More than one colour in the margin means something besides the background, the slanted
        // text, is drawn there.
        assertTrue(margin.distinct().size > 1)
    }

    companion object {
        private val ROOM_3 = AccessPoint("02:00:00:00:03:01", "Room 3", -45)

        @BeforeClass @JvmStatic
        fun pickOrigin() = TvAppHarness.pickOrigin()
    }
}
