/*
 * Result of a network check: connected with transports, offline, or unavailable.
 */
package ai.garletro.tv.logging

sealed class NetworkQuery {
    data class Connected(val transports: NetworkTransports) : NetworkQuery()
    data object Offline : NetworkQuery()
    data object Unavailable : NetworkQuery()
}
