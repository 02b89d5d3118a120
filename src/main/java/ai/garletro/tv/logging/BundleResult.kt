/*
 * Closed result type: Done carries a bundle token, Skipped carries nothing, and Failed carries a
 * reason string.
 */
package ai.garletro.tv.logging

sealed class BundleResult {
    data class Done(val bundleToken: String) : BundleResult()
    data object Skipped : BundleResult()
    data class Failed(val reason: String) : BundleResult()
}
