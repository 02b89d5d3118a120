package ai.garletro.tv.location

import ai.garletro.tv.auth.model.WifiEnvironmentSample
import ai.garletro.tv.auth.model.WifiObservationDto
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

/**
 * Reads a one-shot snapshot of the current Wi-Fi neighborhood so the
 * server can match it against a known home network.
 *
 *  - Never schedules scans on its own; each call is the caller's
 *    explicit request.
 *  - Scan results are not persisted; they only live in the returned
 *    sample.
 *
 * Permission layer: `ACCESS_FINE_LOCATION` is required because
 * [WifiManager.getScanResults] is gated by that permission. When it is
 * missing the caller gets [WifiEnvironmentSample.PermissionRequired]
 * rather than an error.
 */
class WifiFingerprintScanner(
    private val context: Context,
) {
    fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks the device's "Location" master switch up front so the
     * caller can report [WifiEnvironmentSample.LocationServicesDisabled]
     * instead of an empty scan.
     *
     * API 28+ has a direct `isLocationEnabled` accessor; earlier
     * versions fall back to the legacy `Settings.Secure.LOCATION_MODE`
     * non-OFF check (mode 0 == OFF).
     */
    private fun isLocationServiceEnabled(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            val mode = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF,
            )
            mode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * Requests a WiFi rescan and returns the scan-result snapshot the
     * server can use for home-WiFi matching. The `log` lambda receives
     * a single-line trace for each branch (priority 1 for normal
     * outcomes, 2 for failures).
     */
    fun scan(
        log: (priority: Int, line: String) -> Unit = { _, _ -> },
    ): WifiEnvironmentSample {
        if (!hasLocationPermission()) {
            log(1, "wifi.scan.skip reason=no_permission")
            return WifiEnvironmentSample.PermissionRequired
        }
        // Permission is checked first, so a device missing both the permission and location
        // services reports PermissionRequired.
        if (!isLocationServiceEnabled()) {
            log(1, "wifi.scan.skip reason=location_service_disabled")
            return WifiEnvironmentSample.LocationServicesDisabled
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: run {
                log(2, "wifi.scan.skip reason=no_service")
                return WifiEnvironmentSample.NoSignal
            }
        return try {
            // Read the cached results first, then kick off a new scan;
            // only the cached results are used for this sample.
            val cached = wifiManager.scanResults ?: emptyList()
            // The return value is only logged. Results from this scan are not awaited, so they can
            // only appear in a later call's cached list.
            @Suppress("DEPRECATION")
            val started = wifiManager.startScan()
            // Without this filter, stale cached entries from a much earlier scan could be sent as
            // the current neighbourhood.
            val fresh = cached.filter { it.isFresh }
            log(
                1,
                "wifi.scan.ok started=$started total=${cached.size} fresh=${fresh.size}",
            )
            val observations = fresh.mapNotNull { result: ScanResult ->
                val bssid = result.BSSID?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                WifiObservationDto(
                    bssid = bssid,
                    ssid = result.SSID?.takeIf { it.isNotBlank() },
                    level = result.level,
                )
            }
            // If every entry was filtered out, the caller gets NoSignal rather than Ready with an
            // empty list.
            if (observations.isEmpty()) {
                WifiEnvironmentSample.NoSignal
            } else {
                WifiEnvironmentSample.Ready(observations)
            }
        } catch (throwable: Throwable) {
            log(2, "wifi.scan.fail err=${throwable.javaClass.simpleName}")
            WifiEnvironmentSample.NoSignal
        }
    }

    /**
     * Keeps cached scan results no older than [MAX_RESULT_AGE_MS].
     * ScanResult.timestamp is in microseconds since boot, so it is
     * compared against [SystemClock.elapsedRealtime] rather than the
     * wall clock.
     */
    private val ScanResult.isFresh: Boolean
        get() {
            val nowElapsedMs = SystemClock.elapsedRealtime()
            // timestamp is in microseconds, so elapsedRealtime is scaled up by 1000 before
            // subtracting and the difference is scaled back down. For example, now=5,000,000 ms
            // and timestamp=4,400,000,000 µs give an age of 600,000 ms, which is exactly the
            // 10-minute limit and still counts as fresh.
            val ageMs = (nowElapsedMs * 1_000 - timestamp) / 1_000
            // A negative age means the result's timestamp is ahead of the current clock reading,
            // and it is dropped rather than treated as fresh.
            return ageMs in 0L..MAX_RESULT_AGE_MS
        }

    private companion object {
        /**
         * 10 minutes, which is 600,000 ms.
         */
        const val MAX_RESULT_AGE_MS = 10 * 60 * 1000L
    }
}
