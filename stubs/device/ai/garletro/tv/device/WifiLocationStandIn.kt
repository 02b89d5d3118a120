// Device stand-in (not part of the app): the Wi-Fi scan results and the location switch that the
// app's Wi-Fi check reads, set through Robolectric's ShadowWifiManager and ShadowLocationManager,
// with the location permission granted as by a user who allowed it. Installed by the start and by
// tests, never by the app.
package ai.garletro.tv.device

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.WifiScanResultBuilder

object WifiLocationStandIn {
    /** One access point in the scan results. */
    data class AccessPoint(val bssid: String, val ssid: String?, val level: Int)

    private var accessPoints: List<AccessPoint> = emptyList()

    /**
     * Sets the scan results (seen just now), the location switch, and grants ACCESS_FINE_LOCATION
     * and ACCESS_COARSE_LOCATION when [permissionGranted].
     */
    fun install(
        accessPoints: List<AccessPoint>,
        locationEnabled: Boolean = true,
        permissionGranted: Boolean = true,
    ) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (permissionGranted) {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        } else {
            shadowOf(app).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLocationEnabled(locationEnabled)
        this.accessPoints = accessPoints
        refresh()
    }

    /** Marks the scan results as seen now (the app drops results older than ten minutes). */
    fun refresh() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val nowMicros = SystemClock.elapsedRealtime() * 1_000
        // Every access point is reported on 2412 MHz, whatever its real band.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(
            accessPoints.map { ap ->
                WifiScanResultBuilder()
                    .setBssid(ap.bssid)
                    .setWifiSsid(ap.ssid?.let { WifiSsid.fromBytes(it.toByteArray()) })
                    .setRssi(ap.level)
                    .setFrequency(2412)
                    .build()
                    .apply { SSID = ap.ssid; timestamp = nowMicros }
            },
        )
    }

    /** Parses "BSSID/SSID/LEVEL,..." (SSID may be empty), e.g. "aa:bb:cc:dd:ee:01/Classroom/-48". */
    fun parse(spec: String): List<AccessPoint> =
        spec.split(',').filter { it.isNotBlank() }.map { item ->
            val (bssid, ssid, level) = item.trim().split('/').let { it + List(3 - it.size.coerceAtMost(3)) { "" } }
            // A missing or unreadable level becomes -50.
            AccessPoint(bssid, ssid.ifEmpty { null }, level.toIntOrNull() ?: -50)
        }
}
