/*
 * Holds a bundle's session, reason, expected byte count and SHA-256 digest; collectRequestId
 * defaults to null.
 */
package ai.garletro.tv.logging

data class CreateBundleRequest(
    val sessionId: String,
    val reason: String,
    val expectedBytes: Long,
    val expectedSha256: String,
    val collectRequestId: String? = null,
)
