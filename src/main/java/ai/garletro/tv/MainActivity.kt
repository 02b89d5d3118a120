/*
 * Builds this TV activity's object graph in onCreate and hands it to a single Compose root. A
 * session repository feeds the auth view model, whose session check is also called back by the
 * course repository. A download repository, an installer and a pending-install store feed the
 * update view model, which also receives install-status broadcasts. Permission and settings
 * launchers return through callbacks or through onResume, which re-runs the environment and
 * session checks. onCreate ends by logging a start-up duration that differs for the first creation
 * in the process.
 */
package ai.garletro.tv

import ai.garletro.tv.auth.DeviceFingerprintProvider
import ai.garletro.tv.auth.SharedPrefsMinSupportedVersionStore
import ai.garletro.tv.auth.TvAuthViewModel
import ai.garletro.tv.auth.TvSessionRepository
import ai.garletro.tv.data.course.CourseFileCache
import ai.garletro.tv.data.course.CourseRepository
import ai.garletro.tv.data.course.PptSlideImageLoader
import ai.garletro.tv.data.update.AndroidApkInstaller
import ai.garletro.tv.data.update.AppUpdateManifest
import ai.garletro.tv.data.update.AppUpdateRepository
import ai.garletro.tv.data.update.INSTALL_STATUS_ACTION
import ai.garletro.tv.data.update.InstallStatusReceiver
import ai.garletro.tv.data.update.SharedPrefsPendingInstallStore
import ai.garletro.tv.location.WifiFingerprintScanner
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.TvRoot
import ai.garletro.tv.ui.course.CourseViewModel
import ai.garletro.tv.ui.theme.MagiBoxTvTheme
import ai.garletro.tv.ui.update.UpdateViewModel

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import java.time.Clock

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers

/**
 * TV 端 Activity：onCreate 内组装鉴权、课程与更新的依赖，界面由 [TvRoot] 承载。
 *
 *  - onCreate：组装 [TvSessionRepository] → [TvAuthViewModel]，以及课程、更新两个 VM；
 *  - onResume：通知更新 VM 已从设置页返回，并复判环境与会话；
 *  - onCreate 末尾由 [logAppStart] 打 lifecycle.app.start。
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; the permission callback and onResume check isInitialized before
     * touching it.
     */
    private lateinit var authViewModel: TvAuthViewModel
    /**
     * Read without a guard by the broadcast receiver and onResume, so it must be assigned before
     * the receiver is registered.
     */
    private lateinit var updateViewModel: UpdateViewModel

    /** READ_EXTERNAL_STORAGE 是否已授予，供界面读取。 */
    private var storageGranted by mutableStateOf(false)

    /** 安装结果广播，转交给 [UpdateViewModel]。 */
    private val installStatusReceiver = InstallStatusReceiver { outcome ->
        updateViewModel.onInstallStatus(outcome)
    }

    /** 申请 READ_EXTERNAL_STORAGE，结果直接写回 [storageGranted]。 */
    private val requestStoragePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> storageGranted = granted }

    /**
     * 申请定位权限；结果只记日志，是否就绪一律经 [TvAuthViewModel.retryEnvironmentCheck] 回 VM 判。
     */
    private val requestLocationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            TvLogging.logger.log(
                if (granted) 1 else 2,
                "auth",
                "wifi.permission.result granted=$granted",
            )
            // The launcher is registered when the activity is constructed, so a result could
            // arrive before onCreate assigns the lateinit field; the check prevents an
            // uninitialized-property exception.
            if (::authViewModel.isInitialized) authViewModel.retryEnvironmentCheck()
        }

    /**
     * 拉起系统"安装未知应用"页。回调为空实现：回来后的复判由 onResume 负责，不看这里的 result code。
     */
    private val unknownSourcesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured before any wiring, so a non-cold start duration covers all of onCreate,
        // including setContent.
        val onCreateStartedElapsed = SystemClock.elapsedRealtime()
        // Only the initial value is read here; later changes come from the permission launcher,
        // and because this is Compose state, TvRoot recomposes when it changes.
        storageGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED

        // Created once per onCreate and captured by the wifiProvider lambda, so every scan reuses
        // it and forwards each (level, reason) pair to the "auth" log.
        val wifiScanner = WifiFingerprintScanner(applicationContext)
        val repository = TvSessionRepository(
            api = TvLogging.authApi,
            credentials = TvLogging.credentials,
            tokenManager = TvLogging.tokenManager,
            clock = Clock.systemUTC(),
            io = Dispatchers.IO,
            fingerprintProvider = { DeviceFingerprintProvider.read(applicationContext) },
            requestedDeviceName = Build.MODEL,
            appVersionCode = 10505,
            minSupportedVersionStore = SharedPrefsMinSupportedVersionStore(applicationContext),
            logSession = TvLogging.session,
            logger = TvLogging.logger,
            wifiProvider = {
                wifiScanner.scan { level, reason ->
                    TvLogging.logger.log(level, "auth", reason)
                }
            },
        )
        // On recreation, ViewModelProvider returns the retained instance and ignores the factory,
        // so the repository built just above is only used the first time.
        authViewModel = ViewModelProvider(
            this,
            TvAuthViewModel.Factory(repository),
        )[TvAuthViewModel::class.java]

        // 课程仓库复用同一 TokenManager，会话失效时回调 checkSessionNow
        val courseRepository = CourseRepository(
            api = TvLogging.authApi,
            tokenManager = TvLogging.tokenManager,
            onSessionEnded = authViewModel::checkSessionNow,
            logger = TvLogging.logger,
        )
        val fileCache = CourseFileCache(
            context = applicationContext,
            client = TvLogging.httpClient,
            logger = TvLogging.logger,
        )
        // Passed straight to TvRoot rather than through a view model, so a new loader is built on
        // every onCreate.
        val pptImageLoader = PptSlideImageLoader(
            context = applicationContext,
            baseHttpClient = TvLogging.httpClient,
        )
        val courseViewModel = ViewModelProvider(
            this,
            CourseViewModel.Factory(
                repository = courseRepository,
                fileCache = fileCache,
            ),
        )[CourseViewModel::class.java]

        // The same installer goes to the update view model and supplies the intent for the
        // unknown-sources settings screen.
        val installer = AndroidApkInstaller(applicationContext)
        // 更新包落在 filesDir/updates，可用空间按 filesDir 读取
        val appUpdateRepository = AppUpdateRepository(
            client = TvLogging.httpClient,
            updatesDir = File(filesDir, "updates"),
            manifestUrl = System.getProperty("tv.update.manifest.url", "https://downloads.example/tv/latest.json"),
            usableSpaceProvider = { filesDir.usableSpace },
            logger = TvLogging.logger,
        )
        val pendingInstallStore = SharedPrefsPendingInstallStore(applicationContext)
        // 安全模式下不拉取更新清单
        val fetchManifest: suspend () -> AppUpdateManifest? =
            if (TvLogging.safeMode) { { null } } else appUpdateRepository::fetchManifest
        // currentVersionCode repeats the literal given to the session repository, so keep the two
        // in step. The manifest URL above comes from a JVM system property and falls back to the
        // built-in default when it is unset.
        updateViewModel = ViewModelProvider(
            this,
            UpdateViewModel.Factory(
                currentVersionCode = 10505,
                fetchManifest = fetchManifest,
                downloadManifest = { manifest, onProgress -> appUpdateRepository.download(manifest, onProgress) },
                installer = installer,
                pendingInstalls = pendingInstallStore,
                cleanStaleDownloads = appUpdateRepository::cleanStaleDownloads,
                nowMillis = { System.currentTimeMillis() },
                io = Dispatchers.IO,
                logger = TvLogging.logger,
            ),
        )[UpdateViewModel::class.java]
        // 注册安装结果广播（不导出）
        ContextCompat.registerReceiver(
            this,
            installStatusReceiver,
            IntentFilter(INSTALL_STATUS_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // storageGranted is read inside composition, so a change from the permission launcher
        // recomposes TvRoot with the new value.
        setContent {
            MagiBoxTvTheme {
                TvRoot(
                    viewModel = authViewModel,
                    courseViewModel = courseViewModel,
                    pptSlideImageLoader = pptImageLoader,
                    updateViewModel = updateViewModel,
                    storageGranted = storageGranted,
                    // 已授权则直接复判环境，否则申请定位权限
                    onRequestWifiPermission = {
                        val fine = Manifest.permission.ACCESS_FINE_LOCATION
                        if (ContextCompat.checkSelfPermission(this, fine) == PackageManager.PERMISSION_GRANTED) {
                            authViewModel.retryEnvironmentCheck()
                        } else {
                            // The launcher callback calls retryEnvironmentCheck whether the
                            // permission is granted or denied, so both branches end in a fresh
                            // environment check.
                            requestLocationPermission.launch(fine)
                        }
                    },
                    // 只负责拉起定位设置页，回来后的复判在 onResume
                    onOpenLocationSettings = {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    },
                    // 未授权时申请存储权限
                    onRequestStoragePermission = {
                        if (!storageGranted) requestStoragePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                    },
                    // 跳系统"安装未知应用"设置页
                    onOpenUnknownSourcesSettings = {
                        unknownSourcesLauncher.launch(installer.unknownSourcesSettingsIntent())
                    },
                )
            }
        }
        // Runs last so that the measured duration includes setContent.
        logAppStart(onCreateStartedElapsed)
    }

    override fun onResume() {
        // onResume always follows onCreate, which is why updateViewModel needs no initialization
        // check here. It also runs on return from the location and unknown-sources settings pages,
        // which do not re-check anything themselves.
        super.onResume()
        // 从系统设置页返回后，让更新 VM 重新判断安装条件
        updateViewModel.onPermissionSettingsReturned()
        if (::authViewModel.isInitialized) {
            // 回前台时复判环境，并检查会话是否仍有效
            authViewModel.retryEnvironmentCheck()
            // The course repository calls this same method when a session ends, so foreground
            // returns and course failures share one path.
            authViewModel.checkSessionNow()
        }
    }

    override fun onDestroy() {
        // Pairs with registerReceiver in onCreate; the receiver is a per-instance field, so each
        // activity instance unregisters only what it registered.
        unregisterReceiver(installStatusReceiver)
        super.onDestroy()
    }

    /**
     * Companion state outlives individual activity instances, so it persists across recreation
     * within one process.
     */
    companion object {
        /**
         * 进程级标记：Activity 重建只会重入 onCreate，只有进程内第一次才算冷启动。
         */
        private val coldStartLogged = AtomicBoolean(false)
    }

    /**
     * 打 lifecycle.app.start：冷启动（API>=24）按进程起点计时，否则按 onCreate 起点计时；
     * attrs 记录是否冷启动。
     */
    private fun logAppStart(onCreateStartedElapsed: Long) {
        // compareAndSet succeeds for exactly one caller per process; every later onCreate, such as
        // after rotation, gets false.
        val isColdStart = coldStartLogged.compareAndSet(false, true)
        val durationMs = if (isColdStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Process start time is only available from API 24, hence the SDK check. Example: the
            // process starts at elapsed 1000 ms and this runs at 1800 ms, giving 800 ms.
            SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()
        } else {
            // Used for recreations and pre-24 devices. Example: onCreate starts at 5000 ms and
            // this runs at 5120 ms, giving 120 ms.
            SystemClock.elapsedRealtime() - onCreateStartedElapsed
        }
        // The "cold" attribute separates the two timing bases, since their durations are not
        // comparable.
        TvLogging.logger.log(
            level = 2,
            category = "lifecycle",
            event = "lifecycle.app.start",
            durationMs = durationMs,
            attrs = mapOf("cold" to isColdStart),
        )
    }
}
