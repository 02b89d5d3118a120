package ai.garletro.tv.update

import ai.garletro.tv.MainActivity
import ai.garletro.tv.auth.TvAuthState
import ai.garletro.tv.auth.TvAuthViewModel
import ai.garletro.tv.data.update.AndroidApkInstaller
import ai.garletro.tv.data.update.AppUpdateRepository
import ai.garletro.tv.data.update.SharedPrefsPendingInstallStore
import ai.garletro.tv.device.AndroidKeyStoreStandIn
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.update.UpdateState
import ai.garletro.tv.ui.update.UpdateViewModel
import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.google.gson.JsonObject
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The update jobs from a fresh start: MainActivity against the backend stand-in, which publishes
 * 1.6.0 (10600) over the running 10505; the test drives the UpdateViewModel MainActivity built.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateFlowTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val updates get() = File(ctx.filesDir, "updates")
    private lateinit var backend: BackendStandIn
    private lateinit var store: File
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: UpdateViewModel
    private lateinit var auth: TvAuthViewModel

    companion object {
        /** TvLogging reads tv.api.origin once, as the application starts: every test's backend takes that port. */
        @BeforeClass @JvmStatic
        fun pickOrigin() {
            if (System.getProperty("tv.api.origin")?.substringAfterLast(':')?.toIntOrNull() == null) {
                System.setProperty("tv.api.origin", "https://localhost:${ServerSocket(0).use { it.localPort }}")
            }
        }
    }

    @Before fun startBackend() {
        val port = System.getProperty("tv.api.origin").substringAfterLast(':').toInt()
        store = tmp.newFolder()
        backend = BackendStandIn(File("../stubs/backend/data.json"), store, port).apply { start() }
        System.setProperty("tv.update.manifest.url", backend.updateManifestUrl)
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "5f3e2a1b9c8d7e6f")
    }

    @After fun stopBackend() {
        if (::scenario.isInitialized) scenario.close()
        backend.stop()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity {
            vm = ViewModelProvider(it)[UpdateViewModel::class.java]
            auth = ViewModelProvider(it)[TvAuthViewModel::class.java]
        }
    }

    private inline fun <reified S : UpdateState> await(): S {
        until { vm.state.value is S }
        return vm.state.value as S
    }

    /** Runs the app (main looper and compose clock) until [done], 20 s at most. */
    private fun until(done: () -> Boolean) = try {
        compose.waitUntil(20_000, done)
    } catch (e: AssertionError) {
        throw AssertionError("update ${vm.state.value}, auth ${if (::auth.isInitialized) auth.state.value else null}", e)
    }

    private fun manifest(edit: JsonObject.() -> Unit) = backend.editData { it.getAsJsonObject("update").edit() }
    private fun grantInstalls() = shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    private fun manifestRequests() = File(store, "requests.log").readLines()
        .count { "/updates/latest.json" in it }

    /** Update on the offer, then the failure it ends in. */
    private fun failedDownload(): String {
        grantInstalls()
        launch()
        await<UpdateState.Available>()
        compose.onNodeWithText("Update").performClick()
        return await<UpdateState.Failed>().message
    }

    /** Sends [status] through the IntentSender the app committed its latest session with. */
    private fun installStatus(status: Int) {
        val installer = ctx.packageManager.packageInstaller
        val session = installer.openSession(installer.allSessions.last().sessionId)
        val sender: IntentSender = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver")
        sender.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }

    @Test fun pairingScreenOffersTheUpdateAndLaterDismissesIt() {
        launch()
        assertEquals(10600, await<UpdateState.Available>().manifest.versionCode)
        assertTrue(auth.state.value.let { it is TvAuthState.Pairing && it.previousSession == null })
        compose.onNodeWithText("Later").performClick()
        await<UpdateState.Idle>()
    }

    @Test fun aMinimumAboveTheAppMakesTheUpdateRequiredAndUndismissable() {
        // The minimum a previous class session published, as the auth repository keeps it.
        ctx.getSharedPreferences("magibox_tv_auth", 0).edit().putInt("min_supported_version_code", 10600).commit()
        launch()
        await<UpdateState.Required>()
        compose.onNodeWithText("Update now").assertExists()
        compose.onAllNodesWithText("Later").assertCountEquals(0)
        vm.dismiss()
        assertTrue(vm.state.value is UpdateState.Required)
    }

    @Test fun aWrongSizeFailsTheDownloadAndLeavesNothingStaged() {
        manifest { addProperty("sizeBytes", 65535) }
        assertEquals("Download exceeded the declared 65535 bytes", failedDownload())
        assertEquals(emptyList<String>(), updates.list()!!.toList())
    }

    @Test fun aWrongSha256FailsTheDownload() {
        manifest { addProperty("sha256", "0".repeat(64)) }
        assertTrue(failedDownload().startsWith("SHA-256 mismatch: expected ${"0".repeat(64)}, got "))
        assertEquals(emptyList<String>(), updates.list()!!.toList())
    }

    @Test fun tooLittleFreeSpaceFailsWithItsMessage() {
        // MainActivity's graph with the free space of filesDir (not shrinkable here) set to the APK's size.
        val repo = AppUpdateRepository(
            client = TvLogging.httpClient,
            updatesDir = updates,
            manifestUrl = backend.updateManifestUrl,
            usableSpaceProvider = { 65536L },
        )
        grantInstalls()
        vm = UpdateViewModel.Factory(
            10505, repo::fetchManifest, { m, p -> repo.download(m, p) }, AndroidApkInstaller(ctx),
            SharedPrefsPendingInstallStore(ctx), repo::cleanStaleDownloads, System::currentTimeMillis, Dispatchers.IO,
        ).create(UpdateViewModel::class.java)
        vm.onEligibilityChanged(true)
        await<UpdateState.Available>()
        vm.startDownload()
        assertEquals(
            "Not enough free space on the TV to download the update: needs 65536 bytes, 65536 available",
            await<UpdateState.Failed>().message,
        )
    }

    @Test fun withoutInstallPermissionTheSettingsOpenAndReturningRechecks() {
        launch()
        await<UpdateState.Available>()
        compose.onNodeWithText("Update").performClick()
        await<UpdateState.PermissionRequired>()
        compose.onNodeWithText("Open settings").performClick()
        scenario.onActivity {
            val settings = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:ai.garletro.tv", settings.dataString)
        }
        grantInstalls()
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        await<UpdateState.AwaitingUserConfirm>()
    }

    @Test fun theApkIsStagedCommittedAndTheStatusBroadcastReachesThePrompt() {
        grantInstalls()
        launch()
        await<UpdateState.Available>()
        compose.onNodeWithText("Update").performClick()
        await<UpdateState.AwaitingUserConfirm>()
        assertEquals(65536L, File(updates, "magibox-tv-10600.apk").length())
        assertEquals(10600, SharedPrefsPendingInstallStore(ctx).read()?.versionCode)
        assertEquals("ai.garletro.tv", ctx.packageManager.packageInstaller.allSessions.single().appPackageName)

        installStatus(PackageInstaller.STATUS_FAILURE_STORAGE)
        assertEquals("Not enough storage on the TV to install", await<UpdateState.Failed>().message)
        compose.onNodeWithText("Retry").performClick()
        await<UpdateState.AwaitingUserConfirm>()
        installStatus(PackageInstaller.STATUS_SUCCESS)
        await<UpdateState.Idle>()
        compose.onAllNodesWithText("Update failed").assertCountEquals(0)
    }

    @Test fun theNextLaunchReconcilesAPendingInstall() {
        // A 10600 install was submitted, yet 10505 still runs: a rollback. The record goes, the APK stays.
        SharedPrefsPendingInstallStore(ctx).record(10600, System.currentTimeMillis())
        File(updates.apply { mkdirs() }, "magibox-tv-10600.apk").writeText("staged")
        launch()
        until { SharedPrefsPendingInstallStore(ctx).read() == null }
        assertEquals(listOf("magibox-tv-10600.apk"), updates.list()!!.toList())
    }

    @Test fun safeModeFetchesNoManifest() {
        ReflectionHelpers.setField(TvLogging, "safeMode", true)
        try {
            launch()
            until { auth.state.value is TvAuthState.Pairing }
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(UpdateState.Idle, vm.state.value)
            assertEquals(0, manifestRequests())
        } finally {
            ReflectionHelpers.setField(TvLogging, "safeMode", false)
        }
    }
}
