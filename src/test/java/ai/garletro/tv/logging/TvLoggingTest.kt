package ai.garletro.tv.logging

import ai.garletro.tv.auth.TvAuthApiFactory
import ai.garletro.tv.device.LogcatStandIn
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * The device-logging jobs, through TvLogging (set up by TvLogApplication, once per JVM) or through
 * the classes as TvLogging joins them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
// With Robolectric's Conscrypt as first provider the stand-in's SunJSSE server fails its handshakes.
@ConscryptMode(ConscryptMode.Mode.OFF)
class TvLoggingTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var backend: BackendStandIn
    private lateinit var backendDir: File
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Fake elapsed clock in ms, read by the logger, poller and queue. Tests move it by hand, for
     * example by 60 000 to outlast a 60 s lease.
     */
    private var now = 1_000L

    /**
     * Lazy, because the TemporaryFolder rule makes its root only when the test starts, which is
     * after the fields are set.
     */
    private val logsDir by lazy { tmp.newFolder("logs") }
    private val store by lazy { LogStore(logsDir) }
    private val session = LogSession(10505, System::currentTimeMillis, { "fp-test" })

    @Before fun startBackend() {
        backendDir = tmp.newFolder("backend")
        backend = BackendStandIn(File("../stubs/backend/data.json"), backendDir).apply { start() }
    }

    @After fun stopBackend() = backend.stop()

    private fun logApi() =
        RetrofitTvLogApi.create(TvAuthApiFactory.canonicalApiBaseUrl(backend.origin, false).toString(), TvLogging.httpClient)

    /**
     * minLevel defaults to 0, so every level is stored, and the logger's elapsed clock is now.
     */
    private fun logger(minLevel: () -> Int = { 0 }, onAppended: (Int) -> Unit = {}) =
        TvLogger(store, session, System::currentTimeMillis, { now }, { Long.MAX_VALUE }, minLevel, onAppended)

    /**
     * The bearer provider returns null, so the first events POST goes out without one; the upload
     * test expects a 403 for it.
     */
    private fun uploader() = LogUploader(store, logApi(), { null }, tmp.newFolder())

    /** The events in TvLogging's own on-disk store. */
    private fun appStoreText() =
        File(TvLogging.appContext.filesDir, "tv-logs").listFiles { f -> f.name.startsWith("seg-") }.orEmpty()
            .joinToString("") { it.readText() }

    /** Activates a device with the stand-in and returns its bearer. */
    private fun deviceBearer(): String {
        val secret = "c".repeat(64)
        val deviceId = backend.activateDevice(secret, "fp-test")
        return "Bearer " + backend.postData("tv-auth/device-token", """{"deviceId":$deviceId,"secret":"$secret"}""")["accessToken"].asString
    }

    @Test fun appEventsLandInTheOnDiskStore() {
        TvLogging.logger.log(2, "lifecycle", "test.stored")
        assertTrue("\"event\":\"test.stored\"" in appStoreText())
    }

    /**
     * Two stored events plus one with a category the backend rejects: the outcome must count 2
     * sent and 1 dead-lettered, and the empty segment list shows that all three were settled.
     */
    @Test fun uploadPostsGzippedBindsOn403AcksAcceptedAndDeadLettersPermanentRejections() = runBlocking<Unit> {
        logger().log(1, "lifecycle", "test.one")
        logger().log(1, "lifecycle", "test.two")
        // A category the backend rejects for good (TvLogger itself would not store it).
        store.appendAllocated(session) { LogEvent(it.seq, formatLogTimestamp(0), 0, 1, "bogus", "test.bad") }

        assertEquals(UploadOutcome.Done(sent = 2, deadLettered = 1), uploader().uploadOnce())
        val sessionId = session.currentSessionId()
        // The 403 on the bearer-less POST, together with the stored log-session file, shows that
        // the uploader bound the session after the refusal.
        assertTrue("POST /api/v1/tv-logs/events 403" in File(backendDir, "requests.log").readText())
        assertTrue(File(backendDir, "log-sessions/$sessionId.json").exists())
        assertEquals(2, File(backendDir, "events/$sessionId.ndjson").readLines().size)
        assertTrue("test.bad" in File(logsDir, "dead-letter.jsonl").readText())
        assertTrue(store.segments().isEmpty())
    }

    @Test fun aReplyThatLeavesTheFirstEventUnsettledRetriesAndKeepsTheQueue() = runBlocking<Unit> {
        logger().log(1, "lifecycle", "test.one")
        val seq = store.readEvents(store.segments().single()).single().seq
        // Passes every call to the real API except postEvents, which accepts nothing and rejects
        // the only event as not permanent.
        val busy = object : TvLogApi by logApi() {
            override suspend fun postEvents(bearer: String?, fingerprint: String?, gzipBody: ByteArray) =
                IngestResult(emptyList(), listOf(RejectedEvent(seq, 0, "busy", permanent = false)))
        }
        // A non-permanent rejection of the first event must give Retry, and the event stays in its
        // segment.
        assertTrue(LogUploader(store, busy, { null }, tmp.newFolder()).uploadOnce() is UploadOutcome.Retry)
        assertEquals(1, store.readEvents(store.segments().single()).size)
    }

    @Test fun settingsPollingAppliesMinLevelVerboseLeaseAndInterval() = runBlocking<Unit> {
        val bearer = deviceBearer()
        val poller = SettingsPoller(logApi(), { bearer }, { now })
        val log = logger(minLevel = poller::effectiveMinLevel)
        // With minLevel warn, a level-1 info event is dropped and counted under info; the 5 s
        // interval set here comes back from the poller as 10 000 ms.
        backend.editData { it.getAsJsonObject("logSettings").apply { addProperty("minLevel", "warn"); addProperty("uploadIntervalSec", 5) } }
        poller.poll()
        log.log(1, "runtime", "test.info")
        assertEquals(1, log.droppedCounts()["info"])
        assertEquals(10_000L, poller.uploadIntervalMs())

        // A 60 s verbose lease lowers the effective level to 0; moving now on by 60 000 ms ends
        // the lease and restores warn, which is level 2.
        backend.editData { it.getAsJsonObject("logSettings").addProperty("verboseLeaseSec", 60) }
        poller.poll()
        assertEquals(0, poller.effectiveMinLevel())
        now += 60_000
        assertEquals(2, poller.effectiveMinLevel())
    }

    @Test fun collectCommandUploadsALogBundle() = runBlocking<Unit> {
        val bearer = deviceBearer()
        backend.requestCollect()
        val poller = SettingsPoller(logApi(), { bearer }, { now })
        val queue = CollectCommandQueue({ now })
        poller.poll()
        // A collect command found by the poll is put on the queue, and next() hands it out.
        poller.pendingCollect()?.let(queue::submit)
        val command = queue.next()!!

        val appLog = tmp.newFile("app.log")
        LogcatStandIn.install(appLog)
        Log.i("tv", "player opened; Authorization: Bearer sekrit")
        val logcat = File("../stubs/device/bin/logcat").absolutePath
        // The stub logcat takes the place of the command's first word and finds the app log
        // through TV_APP_LOG.
        val dump = ProcessLogDump({ cmd ->
            Runtime.getRuntime().exec(arrayOf(logcat) + cmd.drop(1), arrayOf("TV_APP_LOG=$appLog", "PATH=${System.getenv("PATH")}"))
        })
        val result = BundleUploader(logApi(), TvLogging.httpClient, dump, tmp.newFolder(), { bearer })
            .upload(session.currentSessionId(), COLLECT_BUNDLE_REASON, command.requestId)

        val token = (result as BundleResult.Done).bundleToken
        assertTrue("\"status\":\"complete\"" in File(backendDir, "bundles/$token.json").readText())
        val bundle = File(backendDir, "bundles/$token.bin").readText()
        // The line logged above must be in the bundle, and its bearer value must not.
        assertTrue("player opened" in bundle && "sekrit" !in bundle)
    }

    @Test fun crashWrittenByTheHandlerIsReplayedWithItsWallClockTime() {
        // TvLogging.init installed the handler.
        val handler = Thread.getDefaultUncaughtExceptionHandler() as CrashHandler
        val before = System.currentTimeMillis()
        // Calling the installed handler directly writes a crash record under tv-logs/crash.
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crashDir = File(TvLogging.appContext.filesDir, "tv-logs/crash")
        // The event gets the elapsed time now (1 000 ms), yet its occurredAt must fall between the
        // wall-clock readings taken around the crash.
        val event = pendingCrashes(crashDir).single().toEvent(seq = 0, elapsedRealtimeMs = now)
        // TvLogging's crash folder outlives this test in the same JVM, so its records are deleted
        // here.
        crashRecordFiles(crashDir).forEach { it.delete() }

        assertTrue(Instant.parse(event.occurredAt).toEpochMilli() in before..System.currentTimeMillis())
        assertTrue("boom" in event.message!!)
    }

    @Test fun threeStartsWithinTenMinutesEnterSafeModeAndAStableRunClearsIt() {
        var wall = 0L
        val recovery = StartupRecovery(File(tmp.root, "crash-count.txt"), { wall })
        // Startups at 60, 120 and 180 s on the wall clock: only the third, which is within ten
        // minutes, returns true.
        assertEquals(listOf(false, false, true), List(3) { wall += 60_000; recovery.recordStartup() })
        wall += 70_000 // TvLogging's stable check
        // The run is marked stable at 250 s, so the next startup returns false.
        recovery.markStable()
        assertFalse(recovery.recordStartup())
    }

    @Test fun exitReasonsAreReplayedOnce() {
        // The shadow ActivityManager reports one ANR exit for pid 4242, which must become one
        // event at level 3.
        shadowOf(ctx.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(ctx.packageName, 4242, ApplicationExitInfo.REASON_ANR, 0)
        val cursor = File(tmp.root, "exit-cursor.txt")
        val first = collectExitEvents(AndroidExitInfoSource(ctx), cursor, session) { now }
        // After the cursor is committed, a second collection must return nothing.
        commitExitCursor(cursor, first)

        assertEquals(listOf(4242 to 3), first.map { it.attrs!!["previousPid"] to it.level })
        assertTrue(collectExitEvents(AndroidExitInfoSource(ctx), cursor, session) { now }.isEmpty())
    }

    @Test fun httpCallsProduceNetworkRequestEvents() {
        // The body is read to the end before the store is searched for the network.request event.
        TvLogging.httpClient.newCall(Request.Builder().url("${backend.origin}/updates/latest.json").build()).execute()
            .use { it.body!!.string() }
        val event = appStoreText().lines().last { "network.request" in it }
        assertTrue("\"path\":\"/updates/latest.json\"" in event && "\"status\":200" in event)
    }
}
