package ai.garletro.tv.auth.model

import androidx.annotation.Keep

/**
 * One scan-result observation: the access point's [bssid], with optional
 * [ssid] and signal [level].
 */
@Keep
data class WifiObservationDto(
    val bssid: String,
    val ssid: String? = null,
    val level: Int? = null,
)
