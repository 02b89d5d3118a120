/*
 * Pure helpers for the cache: expiry and disk-space tests, and a SHA-256 hex file name derived
 * from a URL.
 */
package ai.garletro.tv.data.course

import java.net.URI
import java.security.MessageDigest

internal fun isPackageExpired(today: String, until: String?): Boolean =
    until != null && today > until

internal fun isLowDiskSpace(requiredBytes: Long?, availableBytes: Long): Boolean =
    requiredBytes != null && requiredBytes > availableBytes

internal fun pdfContentIdentity(url: String): String {
    val uri = URI(url)
    require(uri.scheme == "https" || uri.scheme == "http") { "Unsupported courseware URL" }
    // Query and fragment are left out, so URLs differing only in them share one 64-character hex
    // name.
    val identity = "${uri.scheme}://${uri.rawAuthority}${uri.rawPath}"
    return MessageDigest.getInstance("SHA-256")
        .digest(identity.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
