/*
 * Pairs an app version code with optional Wi-Fi observations, which default to null.
 */
package ai.garletro.tv.auth.model

data class HeartbeatRequest(
    val appVersionCode: Int,
    val wifi: List<WifiObservationDto>? = null,
)
