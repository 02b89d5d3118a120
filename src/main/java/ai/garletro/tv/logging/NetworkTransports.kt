/*
 * Flags recording whether Ethernet, Wi-Fi and cellular transports are present.
 */
package ai.garletro.tv.logging

data class NetworkTransports(
    val hasEthernet: Boolean,
    val hasWifi: Boolean,
    val hasCellular: Boolean,
)
