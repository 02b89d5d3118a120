/*
 * Immutable value holding a bundle token, an upload URL and a string-to-string header map.
 */
package ai.garletro.tv.logging

data class BundleTicket(
    val bundleToken: String,
    val uploadUrl: String,
    val headers: Map<String, String>,
)
