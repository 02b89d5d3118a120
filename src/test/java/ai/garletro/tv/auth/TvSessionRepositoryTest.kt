/*
 * Drives TvSessionRepository over real HTTP against a BackendStandIn started for each test, with
 * AndroidKeyStoreStandIn and WifiLocationStandIn installed. Each test starts the repository,
 * steers the backend by approving, denying, expiring, blocking or ending, then polls
 * repository.state until the expected TvAuthState appears or 30 seconds pass. The helpers chain
 * the common path: start, approve the device activation, approve the teacher login, then wait for
 * Authenticated.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.PairingPurpose
import ai.garletro.tv.auth.model.PairingPurpose.DEVICE_ACTIVATION
import ai.garletro.tv.auth.model.PairingPurpose.TEACHER_LOGIN
import ai.garletro.tv.device.AndroidKeyStoreStandIn
import ai.garletro.tv.device.WifiLocationStandIn
import ai.garletro.tv.device.WifiLocationStandIn.AccessPoint
import ai.garletro.tv.location.WifiFingerprintScanner
import ai.garletro.tv.logging.LogSession
import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import java.io.File
import java.net.URI
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The pairing and class-session jobs, through TvSessionRepository built as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// With Robolectric's Conscrypt first, the JDK's TLS (which the backend stand-in serves with) fails to initialise.
@ConscryptMode(ConscryptMode.Mode.OFF)
class TvSessionRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val dataFile = File("../stubs/backend/data.json")
    private lateinit var store: File
    private lateinit var backend: BackendStandIn
    private lateinit var repository: TvSessionRepository

    @Before
    fun setUp() {
        // These are installed before newRepository, so the credential store and scanner built
        // there use them from their first call.
        AndroidKeyStoreStandIn.install()
        WifiLocationStandIn.install(listOf(ROOM_3))
        // A fixed ANDROID_ID gives every repository built within one test the same fingerprint
        // input.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f3e2a1b9c8d7e6f")
        store = tmp.newFolder()
        backend = BackendStandIn(dataFile, store).apply { start() }
        // The data is edited before any repository exists, so the first pairing already sees a
        // pollIntervalSec of 1.
        backend.editData { it.addProperty("pollIntervalSec", 1) }
        repository = newRepository()
    }

    @After
    fun tearDown() {
        repository.close()
        backend.stop()
    }

    /** MainActivity's construction, with the app's own API, credential store, token manager and scanner. */
    private fun newRepository(): TvSessionRepository {
        val api = TvAuthApiFactory.create(backend.origin, OkHttpClient())
        val credentials = AndroidKeystoreCredentialStore(context)
        val wifiScanner = WifiFingerprintScanner(context)
        // Both clocks are the system UTC clock, so countdowns and token ages run in real time, and
        // the same version code 10505 goes to the repository and to LogSession.
        return TvSessionRepository(
            api = api,
            credentials = credentials,
            tokenManager = DeviceTokenManager(api, credentials, Clock.systemUTC()),
            clock = Clock.systemUTC(),
            io = Dispatchers.IO,
            fingerprintProvider = { DeviceFingerprintProvider.read(context) },
            requestedDeviceName = Build.MODEL,
            appVersionCode = 10505,
            minSupportedVersionStore = SharedPrefsMinSupportedVersionStore(context),
            logSession = LogSession(10505, System::currentTimeMillis, { DeviceFingerprintProvider.read(context) }),
            wifiProvider = { wifiScanner.scan() },
        )
    }

    /**
     * State is checked before the deadline, so a state that already matches returns at once;
     * otherwise [nudge] runs every 50 ms, letting a test call checkSessionNow instead of waiting
     * for a timer, and a timeout fails with the last state seen.
     */
    private fun awaitState(nudge: () -> Unit, match: (TvAuthState) -> Boolean): TvAuthState {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val state = repository.state.value
            if (match(state)) return state
            check(System.currentTimeMillis() < deadline) { "Still $state" }
            nudge()
            Thread.sleep(50)
        }
    }

    /**
     * The cast holds because awaitState returns only a state that passed the is-check against T.
     */
    private inline fun <reified T : TvAuthState> await(
        noinline nudge: () -> Unit = {},
        crossinline match: (T) -> Boolean = { true },
    ): T = awaitState(nudge) { it is T && match(it) } as T

    /**
     * On a new TV, the first match is DEVICE_ACTIVATION; TEACHER_LOGIN appears after that
     * activation is approved.
     */
    private fun pairing(purpose: PairingPurpose) = await<TvAuthState.Pairing> { it.purpose == purpose }

    /** Starts a new TV, approves its activation, then the teacher login. */
    private fun activateAndApproveTeacher() {
        runBlocking { repository.start() }
        // Each approve waits for its own pairing state first, so the second code read belongs to
        // the teacher login rather than the activation.
        backend.approve(pairing(DEVICE_ACTIVATION).display.userCode)
        backend.approve(pairing(TEACHER_LOGIN).display.userCode)
    }

    private fun signIn() = activateAndApproveTeacher().let { await<TvAuthState.Authenticated>().session }

    @Test
    fun newTvShowsActivationQrCodeAndCountdown() {
        runBlocking { repository.start() }
        val shown = pairing(DEVICE_ACTIVATION)
        assertTrue(shown.display.userCode.matches(Regex("[0-9]{6}")))
        assertTrue(shown.display.qrPayload().endsWith("approve?code=${shown.display.userCode}"))
        // The countdown must fall below expiresIn, which shows that the remaining time is ticking.
        await<TvAuthState.Pairing> { it.remainingSeconds < shown.display.expiresIn }
    }

    @Test
    fun approvedActivationStoresEncryptedCredentialAndAsksForTeacher() {
        runBlocking { repository.start() }
        backend.approve(pairing(DEVICE_ACTIVATION).display.userCode)
        pairing(TEACHER_LOGIN)
        // This reads the raw preferences file: deviceId is stored in clear as 1, a ciphertext
        // entry exists, and no stored value has the shape of a 64-character lowercase hex string.
        val stored = context.getSharedPreferences("magibox_tv_device_credential", Context.MODE_PRIVATE).all
        assertEquals(1, stored["deviceId"])
        assertTrue("ciphertext" in stored && stored.values.none { it.toString().matches(Regex("[a-f0-9]{64}")) })
        // After a restart the stored credential is decrypted and signs the TV in without a new activation.
        repository.close()
        repository = newRepository()
        runBlocking { repository.start() }
        pairing(TEACHER_LOGIN)
    }

    @Test
    fun approvedTeacherOpensTheSession() {
        val session = signIn()
        assertEquals("Ms. Chen", session.teacherName)
        assertEquals("${backend.origin}/media/logo.png", repository.watermarkLogoUrl.value)
    }

    @Test
    fun deniedOrExpiredCodeGetsANewOne() {
        runBlocking { repository.start() }
        val first = pairing(DEVICE_ACTIVATION).display
        // A denied code and then an expired one each bring a fresh deviceCode, and the purpose
        // stays DEVICE_ACTIVATION because no activation was approved.
        backend.deny(first.userCode)
        val second = await<TvAuthState.Pairing> { it.display.deviceCode != first.deviceCode }.display
        backend.expire(second.userCode)
        await<TvAuthState.Pairing> { it.display.deviceCode != second.deviceCode && it.purpose == DEVICE_ACTIVATION }
    }

    @Test
    fun tokenIsRefreshedOn401AndBlockedDeviceShowsBlockedScreen() {
        val session = signIn()
        // With the tokens expired, startTeacherSwitch must refresh after a 401; the teacher
        // pairing that follows keeps the signed-in session as previousSession.
        backend.expireTokens()
        runBlocking { repository.startTeacherSwitch() }
        assertEquals(session, pairing(TEACHER_LOGIN).previousSession)
        backend.blockDevice()
        // The running heartbeat meets the block and shows it instead of escaping its scope.
        await<TvAuthState.DeviceBlocked>(nudge = repository::checkSessionNow)
    }

    @Test
    fun fencedSessionAsksForPermissionAndLocationThenScans() {
        // Each retry follows a new scan setup: no permission asks for it, location off points to
        // the settings, an unknown access point asks for a relogin, and the Room 3 access point
        // lets the session through.
        WifiLocationStandIn.install(listOf(ROOM_3), permissionGranted = false)
        activateAndApproveTeacher()
        fun awaitCheck(action: EnvironmentCheckAction) = await<TvAuthState.EnvironmentCheck> { it.action == action }
        awaitCheck(EnvironmentCheckAction.REQUEST_PERMISSION)
        WifiLocationStandIn.install(listOf(ROOM_3), locationEnabled = false)
        runBlocking { repository.retryEnvironmentCheck() }
        awaitCheck(EnvironmentCheckAction.OPEN_LOCATION_SETTINGS)
        WifiLocationStandIn.install(listOf(AccessPoint("02:00:00:00:09:09", "Elsewhere", -40)))
        runBlocking { repository.retryEnvironmentCheck() }
        awaitCheck(EnvironmentCheckAction.RELOGIN)
        WifiLocationStandIn.install(listOf(ROOM_3))
        runBlocking { repository.retryEnvironmentCheck() }
        await<TvAuthState.Authenticated>()
    }

    @Test
    fun sessionEndedOnServerReturnsToSignIn() {
        signIn()
        backend.endSession()
        // A null previousSession means that the ended session is dropped rather than offered back
        // as it is during a teacher switch.
        await<TvAuthState.Pairing>(nudge = repository::checkSessionNow) {
            it.purpose == TEACHER_LOGIN && it.previousSession == null
        }
    }

    @Test
    fun teacherSwitchAndItsCancel() {
        val first = signIn()
        runBlocking { repository.startTeacherSwitch() }
        pairing(TEACHER_LOGIN)
        // Cancelling restores the session that is equal to the first one, while approving with
        // teacherId 12 then yields a different session.
        runBlocking { repository.cancelTeacherSwitch() }
        assertEquals(first, await<TvAuthState.Authenticated>().session)
        runBlocking { repository.startTeacherSwitch() }
        backend.approve(pairing(TEACHER_LOGIN).display.userCode, teacherId = 12)
        assertEquals("Mr. Okafor", await<TvAuthState.Authenticated> { it.session != first }.session.teacherName)
    }

    @Test
    fun endClassEndsTheSession() {
        signIn()
        runBlocking { repository.endClass() }
        pairing(TEACHER_LOGIN)
        assertEquals(0, backend.endSession())
    }

    @Test
    fun networkFailureShowsOfflineAndRetryRecovers() {
        // The port is kept before stopping, so the restarted backend listens where the
        // repository's API still points.
        val port = URI(backend.origin).port
        backend.stop()
        runBlocking { repository.start() }
        await<TvAuthState.Offline>()
        backend = BackendStandIn(dataFile, store, port).apply { start() }
        runBlocking { repository.retry() }
        pairing(DEVICE_ACTIVATION)
    }

    @Test
    fun undecryptableCredentialLeadsToReactivation() {
        val session = signIn()
        // Installing the keystore again leaves the stored credential undecryptable, so the refresh
        // sends the TV back to device activation; once approved, the same session returns without
        // a new teacher login.
        AndroidKeyStoreStandIn.install()
        backend.expireTokens()
        // The token refresh meets the lost key inside the teacher-switch workflow.
        runBlocking { repository.startTeacherSwitch() }
        backend.approve(pairing(DEVICE_ACTIVATION).display.userCode)
        assertEquals(session, await<TvAuthState.Authenticated>().session)
    }

    private companion object {
        /**
         * The access point the fenced session accepts; tests reinstall it to pass the environment
         * check.
         */
        val ROOM_3 = AccessPoint("02:00:00:00:03:01", "Room 3", -45)
    }
}
