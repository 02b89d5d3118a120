/*
 * Drives the app's update flow end to end under Robolectric against the backend started in
 * startBackend. Each test launches MainActivity, takes the UpdateViewModel and TvAuthViewModel it
 * built, and follows vm.state through the UpdateState subtypes. The helpers share the lateinit vm,
 * so launchAndFindViewModels, or the hand-built Factory in the free-space test, must run before
 * await or until. until polls a condition while ticking the main looper, await narrows vm.state to
 * one subtype, and click fires the OnClick of the merged semantics node with a given text.
 * Outcomes are checked through screen labels, the updates folder, PackageInstaller sessions and
 * the pending-install store.
 */
package ai.garletro.tv.update

import ai.garletro.tv.TvAppHarness
import ai.garletro.tv.auth.TvAuthState
import ai.garletro.tv.auth.TvAuthViewModel
import ai.garletro.tv.data.update.AndroidApkInstaller
import ai.garletro.tv.data.update.AppUpdateRepository
import ai.garletro.tv.data.update.SharedPrefsPendingInstallStore
import ai.garletro.tv.device.AndroidKeyStoreStandIn
import ai.garletro.tv.device.PackageInstallerStandIn
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.update.UpdateState
import ai.garletro.tv.ui.update.UpdateViewModel
import android.app.Application
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The update jobs from a fresh start: MainActivity against the backend stand-in, which publishes
 * 1.6.0 (10600) over the running 10505; the test drives the UpdateViewModel MainActivity built.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PackageInstallerStandIn::class])
class UpdateFlowTest : TvAppHarness() {
    /**
     * A getter, so each access asks ApplicationProvider again rather than holding one test's
     * Application.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Staged APKs land here, and the free-space test hands this same folder to its own
     * AppUpdateRepository.
     */
    private val updates get() = File(ctx.filesDir, "updates")
    /**
     * Besides the tests, until's timeout message reads this, so it must be assigned before until
     * can fail.
     */
    private lateinit var vm: UpdateViewModel
    private lateinit var auth: TvAuthViewModel

    @Before fun startBackend() {
        startBackendStandIn()
        // Set in @Before, ahead of every launch; the free-space test passes the same backend URL
        // to its repository directly.
        System.setProperty("tv.update.manifest.url", backend.updateManifestUrl)
        AndroidKeyStoreStandIn.install()
        // A fixed ANDROID_ID, so every test starts with the same device id.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "5f3e2a1b9c8d7e6f")
        // No install permission, as on a fresh TV (Robolectric keeps it from an earlier test).
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
    }

    private fun launchAndFindViewModels() {
        val activity = launch()
        // ViewModelProvider looks in the activity's ViewModelStore, so an UpdateViewModel the
        // activity already stored there is returned rather than a new one.
        vm = ViewModelProvider(activity)[UpdateViewModel::class.java]
        auth = ViewModelProvider(activity)[TvAuthViewModel::class.java]
    }

    /**
     * S is reified so `is S` can be checked at runtime; the state is read again after the check
     * and cast.
     */
    private inline fun <reified S : UpdateState> await(): S {
        until { vm.state.value is S }
        return vm.state.value as S
    }

    /** Checks first, then lets the main looper run (its clock following the wall clock), 20 s at most. */
    private fun until(done: () -> Boolean) {
        // The deadline is wall-clock time: with a 10 ms sleep per round, about 2000 rounds fit
        // before check throws an IllegalStateException naming the state and the screen's labels.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: update ${vm.state.value}, screen ${labels()}" }
            Thread.sleep(10)
            // done() is checked before each sleep, so a condition that already holds returns
            // without ticking.
            tick()
        }
    }

    /**
     * Joins every Text entry of a node with " | " and gives an empty string when there is none;
     * click compares labels against this exact joined string.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" | ") { it.text }
    /**
     * Before any launch, controller is null and this returns an empty list, so the timeout message
     * can still be built in the free-space test.
     */
    private fun labels() = if (controller == null) emptyList() else semantics(merged = true).map { it.text() }.filter { it.isNotEmpty() }

    /** Clicks the button labelled [label] the way the remote's OK does. */
    private fun click(label: String) {
        // Waits first because the button may not be composed yet. The lookup is then repeated and
        // takes the first match, and config[...] and action!! throw if that node has no click
        // action.
        until { semantics(merged = true).any { it.text() == label } }
        semantics(merged = true).first { it.text() == label }.config[SemanticsActions.OnClick].action!!()
        // Runs the work the click posted before the caller goes on.
        tick()
    }

    /**
     * Edits the backend's "update" object in place; for example, sizeBytes 65535 declares one byte
     * less than the 65536-byte APK that is served.
     */
    private fun manifest(edit: JsonObject.() -> Unit) = backend.editData { it.getAsJsonObject("update").edit() }
    private fun grantInstalls() = shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)

    /** Update on the offer, then the failure it ends in. */
    private fun failedDownload(): String {
        // Granted before launch, so Update starts the download instead of ending in
        // PermissionRequired.
        grantInstalls()
        launchAndFindViewModels()
        click("Update")
        return await<UpdateState.Failed>().message
    }

    /** The app's latest PackageInstaller session. */
    private fun sessionId() = ctx.packageManager.packageInstaller.allSessions.last().sessionId
    /**
     * last() throws NoSuchElementException when the app has opened no session yet.
     */
    private fun session() = PackageInstallerStandIn.of(ctx, sessionId())

    /** Sends [status] through the IntentSender the app committed its latest session with. */
    private fun installStatus(status: Int) = PackageInstallerStandIn.report(ctx, sessionId(), status)

    @Test fun pairingScreenOffersTheUpdateAndLaterDismissesIt() {
        launchAndFindViewModels()
        // 10600 published over the running 10505 gives an optional offer.
        assertEquals(10600, await<UpdateState.Available>().manifest.versionCode)
        // The offer comes while pairing, with no earlier session.
        assertTrue(auth.state.value.let { it is TvAuthState.Pairing && it.previousSession == null })
        until { "New version 1.6.0 available" in labels() }
        click("Later")
        await<UpdateState.Idle>()
    }

    @Test fun aMinimumAboveTheAppMakesTheUpdateRequiredAndUndismissable() {
        // The minimum a previous class session published, as the auth repository keeps it.
        ctx.getSharedPreferences("magibox_tv_auth", 0).edit().putInt("min_supported_version_code", 10600).commit()
        launchAndFindViewModels()
        await<UpdateState.Required>()
        until { "Update now" in labels() }
        assertFalse("Later" in labels())
        // Called directly because no Later button is shown; the state must stay Required.
        vm.dismiss()
        assertTrue(vm.state.value is UpdateState.Required)
    }

    @Test fun aWrongSizeFailsTheDownloadAndLeavesNothingStaged() {
        // Declares 65535 bytes against the 65536 served, so the download fails once it passes the
        // declared size.
        manifest { addProperty("sizeBytes", 65535) }
        assertEquals("Download exceeded the declared 65535 bytes", failedDownload())
        // list()!! requires the folder to exist; it must hold no partial file.
        assertEquals(emptyList<String>(), updates.list()!!.toList())
    }

    @Test fun aWrongSha256FailsTheDownload() {
        // The manifest's digest is replaced, so the computed one differs; the message gives the
        // expected value first and the actual one after "got".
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
        // Built by hand with the 65536-byte free-space provider and no activity, so labels() stays
        // empty and the states are driven through the view model's own methods.
        vm = UpdateViewModel.Factory(
            10505, repo::fetchManifest, { m, p -> repo.download(m, p) }, AndroidApkInstaller(ctx),
            SharedPrefsPendingInstallStore(ctx), repo::cleanStaleDownloads, System::currentTimeMillis, Dispatchers.IO,
        ).create(UpdateViewModel::class.java)
        vm.onEligibilityChanged(true)
        await<UpdateState.Available>()
        vm.startDownload()
        // Exactly 65536 available against 65536 needed still fails, so equal space is not enough.
        assertEquals(
            "Not enough free space on the TV to download the update: needs 65536 bytes, 65536 available",
            await<UpdateState.Failed>().message,
        )
    }

    @Test fun withoutInstallPermissionTheSettingsOpenAndReturningRechecks() {
        launchAndFindViewModels()
        click("Update")
        await<UpdateState.PermissionRequired>()
        click("Open settings")
        // The settings screen was started for a result, so it is taken from the activity's
        // started-for-result queue.
        val settings = shadowOf(controller!!.get()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ai.garletro.tv", settings.dataString)
        grantInstalls()
        // Pausing and resuming stands for coming back from settings; with installs now granted,
        // the flow goes on to the install prompt.
        controller!!.pause().resume()
        await<UpdateState.AwaitingUserConfirm>()
    }

    @Test fun theApkIsStagedCommittedAndTheStatusBroadcastReachesThePrompt() {
        grantInstalls()
        launchAndFindViewModels()
        click("Update")
        await<UpdateState.AwaitingUserConfirm>()
        // The staged name carries the version code 10600, and the file holds the full 65536 bytes.
        val apk = File(updates, "magibox-tv-10600.apk").readBytes()
        assertEquals(65536, apk.size)
        // The pending record is written by the time the prompt is awaited.
        assertEquals(10600, SharedPrefsPendingInstallStore(ctx).read()?.versionCode)
        assertEquals("ai.garletro.tv", ctx.packageManager.packageInstaller.allSessions.single().appPackageName)
        // The session received exactly the staged bytes.
        assertArrayEquals(apk, session().written.toByteArray())

        // A storage failure reported through the committed IntentSender maps to its own message.
        installStatus(PackageInstaller.STATUS_FAILURE_STORAGE)
        assertEquals("Not enough storage on the TV to install", await<UpdateState.Failed>().message)
        click("Retry")
        // Retry commits again, and installStatus then reports on the latest session.
        await<UpdateState.AwaitingUserConfirm>()
        installStatus(PackageInstaller.STATUS_SUCCESS)
        // Success returns to Idle.
        await<UpdateState.Idle>()
    }

    @Test fun theNextLaunchReconcilesAPendingInstall() {
        // A 10600 install was submitted, yet 10505 still runs: a rollback. The record goes, the APK stays.
        SharedPrefsPendingInstallStore(ctx).record(10600, System.currentTimeMillis())
        File(updates.apply { mkdirs() }, "magibox-tv-10600.apk").writeText("staged")
        launchAndFindViewModels()
        // Launch must clear the record through reconciliation.
        until { SharedPrefsPendingInstallStore(ctx).read() == null }
        // Only the record goes; the staged APK stays in the folder.
        assertEquals(listOf("magibox-tv-10600.apk"), updates.list()!!.toList())
    }

    @Test fun safeModeFetchesNoManifest() {
        // Safe mode is TvLogging's verdict at process start; set here as that verdict.
        ReflectionHelpers.setField(TvLogging, "safeMode", true)
        try {
            launchAndFindViewModels()
            until { auth.state.value is TvAuthState.Pairing }
            // Leaves any manifest fetch time to run and be logged before the checks.
            Thread.sleep(500)
            tick()
            assertEquals(UpdateState.Idle, vm.state.value)
            // The backend's request log under store must show no request for the manifest path.
            assertFalse(File(store, "requests.log").readText().contains("/updates/latest.json"))
        } finally {
            ReflectionHelpers.setField(TvLogging, "safeMode", false)
        }
    }
}
