package ai.garletro.tv.logging

import ai.garletro.tv.device.AndroidKeyStoreStandIn
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendStandIn
import com.google.gson.JsonParser
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * TvLogging's own cycle, urgent upload and backstop worker, with TvLogging (set up by
 * TvLogApplication) pointed at the backend stand-in through tv.api.origin.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TvLoggingCycleTest {
    companion object {
        private lateinit var backend: BackendStandIn
        private val backendDir = Files.createTempDirectory("tv-logging-backend").toFile()

        /** Up before the application starts, since TvLogging reads tv.api.origin once as it does. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            AndroidKeyStoreStandIn.install()
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("tv.api.origin", "https://localhost:$port")
            backend = BackendStandIn(File("../stubs/backend/data.json"), backendDir, port).apply { start() }
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** TvLogging's own loop stops once init has started it: what a test finds sent, the test's calls sent. */
    @Before fun stopTheLoop() {
        // get(null) reads the field without an instance, so it only works on a static field.
        fun field(name: String) = TvLogging::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        (field("worker") as ScheduledExecutorService).submit {}.get()
        // The worker executor must first run an empty task; then every child job of TvLogging's
        // scope is cancelled and joined, so no cycle started by init runs alongside the test.
        runBlocking { (field("scope") as CoroutineScope).coroutineContext.job.children.forEach { it.cancelAndJoin() } }
    }

    @Test fun theCyclePollsSettingsWithTheDeviceTokenAndPostsTheSnapshotOnce() {
        // Activates a device with the secret TvLogging already holds and binds the returned id, so
        // the cycle can get a device token for its settings poll.
        TvLogging.credentials.bindDeviceId(backend.activateDevice(TvLogging.credentials.loadOrCreate().secret, "fp-cycle"))
        repeat(2) {
            // Past the settings poll's interval and the snapshot's retry cooldown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            runBlocking { TvLogging.runCycle() }
        }
        // orEmpty turns a missing snapshots folder into zero files, so the count check fails
        // instead of throwing.
        val snapshots = File(backendDir, "snapshots").listFiles().orEmpty()
        assertEquals(1, snapshots.size)
        val stored = JsonParser.parseString(snapshots.single().readText()).asJsonObject
        assertEquals(TvLogging.session.currentSessionId(), stored["sessionId"].asString)
        assertTrue("GET /api/v1/tv-logs/settings 200" in File(backendDir, "requests.log").readText())
    }

    @Test fun bootReceiverEnqueuesTheBackstopWorkerWhichUploads() {
        // With a SynchronousExecutor, WorkManager runs the work on the calling thread once the
        // test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(ctx)
        TvLogging.logger.log(1, "lifecycle", "test.backstop")
        LogUploadBootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // single() fails unless the receiver enqueued exactly one work item under the unique name
        // tv-log-upload.
        val id = work.getWorkInfosForUniqueWork("tv-log-upload").get().single().id
        // The test driver holds enqueued work until its constraints are reported met.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        // Waits up to 30 s, in nanoseconds, for at least one attempt to have run with the work no
        // longer running.
        val deadline = System.nanoTime() + 30_000_000_000L
        // A Retry outcome leaves the work enqueued after its run.
        while (work.getWorkInfoById(id).get()!!.let { it.runAttemptCount == 0 || it.state == WorkInfo.State.RUNNING } &&
            System.nanoTime() < deadline
        ) {
            Thread.sleep(20)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(id).get()!!.state)
        val events = File(backendDir, "events/${TvLogging.session.currentSessionId()}.ndjson").readText()
        assertTrue("\"event\":\"test.backstop\"" in events)
    }

    @Test fun onlyAnUrgentEventTriggersAnUpload() {
        val events = File(backendDir, "events/${TvLogging.session.currentSessionId()}.ndjson")
        TvLogging.logger.log(2, "runtime", "test.warn")
        Thread.sleep(3_500) // past the trigger's delay
        assertFalse(events.exists() && "test.warn" in events.readText())
        TvLogging.logger.log(TvLogger.LEVEL_ERROR, "runtime", "test.error")
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!(events.exists() && "test.error" in events.readText()) && System.nanoTime() < deadline) Thread.sleep(50)
        assertTrue("test.warn" in events.readText() && "test.error" in events.readText())
    }
}
