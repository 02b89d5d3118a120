/*
 * Derives a per-app device fingerprint by hashing "applicationId:androidId" with SHA-256 into 64
 * lowercase hex characters, so two apps on one TV get different values.
 */
package ai.garletro.tv.auth

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceFingerprintProvider {
    fun read(context: Context): String {
        // A null ANDROID_ID becomes empty, so the blank check in fromAndroidId rejects it.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return fromAndroidId(androidId = androidId, applicationId = context.packageName)
    }

    fun fromAndroidId(androidId: String, applicationId: String): String {
        if (androidId.isBlank() || applicationId.isBlank()) {
            throw DeviceFingerprintUnavailable()
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$applicationId:$androidId".toByteArray(Charsets.UTF_8))
        return digest.toLowerHex()
    }
}
