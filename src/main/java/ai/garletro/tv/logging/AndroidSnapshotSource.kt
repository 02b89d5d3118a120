/*
 * Collects a one-off device and app snapshot for logging. read() pulls package, memory, storage
 * and display data through separate helpers, then fills a SnapshotFacts with them plus Build,
 * locale and timezone values. Each helper wraps its system call in runCatching and turns a failure
 * into null, so one failed read leaves only its own fields null. The top-level readNetworkQuery,
 * which read() also calls, turns ConnectivityManager state into a NetworkQuery. The class keeps no
 * state between calls, so every read() queries the system afresh.
 */
package ai.garletro.tv.logging

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import java.util.Locale
import java.util.TimeZone

/**
 * Production [SnapshotSource] wired to the live `Build`,
 * `ActivityManager`, `StatFs`, `PackageManager`, and
 * `ConnectivityManager` APIs.
 *
 * Each read is wrapped with `runCatching`-like guards so a single
 * failing call never tears the whole snapshot down — any field we
 * could not read is reported as absent rather than failing.
 */
class AndroidSnapshotSource(
    private val context: Context,
) : SnapshotSource {

    override fun read(): SnapshotFacts {
        // Each helper runs once, so paired fields such as total and available RAM come from the
        // same object.
        val packageInfo = readPackageInfo()
        val memoryInfo = readMemoryInfo()
        val storageStats = readStatFs()
        // One lookup feeds width, height and density, so a failure here leaves all three null
        // together.
        val displayMetrics = runCatching { context.resources.displayMetrics }.getOrNull()

        return SnapshotFacts(
            androidRelease = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            model = Build.MODEL,
            board = Build.BOARD,
            hardware = Build.HARDWARE,
            buildFingerprint = Build.FINGERPRINT,
            abiList = Build.SUPPORTED_ABIS.joinToString(","),
            isTv = runCatching {
                // Null here means the feature query threw, which is kept apart from a plain false.
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            }.getOrNull(),
            locale = Locale.getDefault().toLanguageTag(),
            deviceTimezone = TimeZone.getDefault().id,
            screenWidth = displayMetrics?.widthPixels,
            screenHeight = displayMetrics?.heightPixels,
            densityDpi = displayMetrics?.densityDpi,
            totalRamBytes = memoryInfo?.totalMem,
            availRamBytes = memoryInfo?.availMem,
            totalStorageBytes = storageStats?.totalBytes,
            availStorageBytes = storageStats?.availableBytes,
            networkQuery = readNetworkQuery(context),
            installSource = readInstallSource(),
            firstInstallAtMs = packageInfo?.firstInstallTime,
            lastUpdateAtMs = packageInfo?.lastUpdateTime,
        )
    }

    private fun readPackageInfo(): PackageInfo? = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()

    /**
     * Yields null both when no ActivityManager is returned and when getMemoryInfo throws.
     */
    private fun readMemoryInfo(): ActivityManager.MemoryInfo? = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return@runCatching null
        // getMemoryInfo fills the new MemoryInfo in place, and also() hands that same object back.
        ActivityManager.MemoryInfo().also(am::getMemoryInfo)
    }.getOrNull()

    private fun readStatFs(): StatFs? = runCatching {
        // The storage figures describe the volume that holds the app's private files directory.
        StatFs(context.filesDir.path)
    }.getOrNull()

    @Suppress("DEPRECATION")
    private fun readInstallSource(): String? = runCatching {
        // API 30 and later use getInstallSourceInfo, while older versions use the deprecated
        // installer lookup. A null installer name is passed through as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
}

/**
 * Maps `ConnectivityManager` to a [NetworkQuery]. The distinction
 * between "offline right now" and "we couldn't even ask the OS" is
 * encoded directly in the sealed [NetworkQuery] variant returned.
 */
fun readNetworkQuery(context: Context): NetworkQuery {
    val connectivityManager: ConnectivityManager? = runCatching {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }.getOrNull()
    // A missing ConnectivityManager is reported as Unavailable, not Offline.
    if (connectivityManager == null) return NetworkQuery.Unavailable

    return runCatching {
        // No active network, or no capabilities for it, means Offline, and any exception becomes
        // Unavailable.
        val activeNetwork = connectivityManager.activeNetwork
            ?: return@runCatching NetworkQuery.Offline
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return@runCatching NetworkQuery.Offline
        // The three transport flags are checked on their own, so more than one can be true.
        NetworkQuery.Connected(
            NetworkTransports(
                hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                hasEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            ),
        )
    }.getOrElse { NetworkQuery.Unavailable }
}
