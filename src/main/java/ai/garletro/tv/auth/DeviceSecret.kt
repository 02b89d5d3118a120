/*
 * Generates random device secrets and SHA-256 hashes, both rendered as lowercase hex, and provides
 * the hex encode and decode helpers.
 */
package ai.garletro.tv.auth

import java.security.MessageDigest
import java.security.SecureRandom

object DeviceSecret {
    private val random = SecureRandom()

    /**
     * 32 random bytes give a 64-character hex string.
     */
    fun generate(): String {
        val bytes = ByteArray(SECRET_BYTES)
        random.nextBytes(bytes)
        return bytes.toLowerHex()
    }

    fun sha256(secret: String): String = MessageDigest.getInstance("SHA-256")
        .digest(secret.toByteArray(Charsets.UTF_8))
        .toLowerHex()

    private const val SECRET_BYTES = 32
}

/**
 * Masking with 0xff keeps negative bytes positive, so -1 renders as "ff".
 */
fun ByteArray.toLowerHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}

fun String.decodeLowerHex(): ByteArray {
    // Empty, odd-length or uppercase input fails here; "0aff" decodes to bytes 10 and -1.
    require(length % 2 == 0 && matches(Regex("[0-9a-f]+"))) { "Encrypted value is not lowercase hexadecimal" }
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}
