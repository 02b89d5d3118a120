/*
 * Persists one device secret, encrypted and stored as lowercase hex IV and ciphertext in private
 * shared preferences, plus an optional positive device ID. loadOrCreate is the entry point: with
 * nothing stored it generates, encrypts and saves a new secret; otherwise it validates the record,
 * decrypts it and checks its format. Any corrupt, mistyped or undecryptable record wipes all three
 * keys and throws CredentialResetRequired, so a later loadOrCreate starts from empty storage and
 * creates a new secret. bindDeviceId attaches an ID only once.
 */
package ai.garletro.tv.auth

import android.content.Context
import java.security.GeneralSecurityException

internal class AndroidKeystoreCredentialStore(
    private val preferences: CredentialPreferences,
    private val cipher: CredentialCipher,
) : DeviceCredentialStore {
    constructor(context: Context) : this(
        preferences = SharedPreferencesCredentialPreferences(
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        ),
        cipher = AndroidKeystoreCipher(),
    )

    @Synchronized
    override fun loadOrCreate(): StoredDeviceCredential {
        val record = try {
            readStoredRecord()
        } catch (error: ClassCastException) {
            resetCredential(cause = error)
        } catch (error: CorruptCredentialRecord) {
            resetCredential(cause = error)
        }
        // Null means none of the three keys exist, as on first run or after clear.
        if (record == null) {
            return StoredDeviceCredential(deviceId = null, secret = DeviceSecret.generate())
                .also(::persistEncrypted)
        }
        return try {
            val plaintext = cipher.decrypt(
                EncryptedValue(
                    iv = record.iv.decodeStoredHex(),
                    ciphertext = record.ciphertext.decodeStoredHex(),
                ),
            )
            val secret = plaintext.toString(Charsets.UTF_8)
            // The decrypted value must be exactly 64 lowercase hex characters; a 63-character or
            // uppercase string counts as corruption.
            if (!secret.matches(DEVICE_SECRET_PATTERN)) {
                throw CorruptCredentialRecord("Decrypted credential has an invalid format")
            }
            StoredDeviceCredential(deviceId = record.deviceId, secret = secret)
        } catch (error: CorruptCredentialRecord) {
            resetCredential(cause = error)
        } catch (error: GeneralSecurityException) {
            resetCredential(cause = error)
        }
    }

    override fun peekDeviceId(): Int? {
        // Reads only the stored ID, without decrypting or validating the secret; an absent or
        // non-positive ID gives null.
        if (!preferences.contains(KEY_DEVICE_ID)) return null
        val deviceId = preferences.getInt(KEY_DEVICE_ID) ?: return null
        return deviceId.takeIf { it > 0 }
    }

    @Synchronized
    override fun bindDeviceId(deviceId: Int) {
        require(deviceId > 0) { "deviceId must be positive" }
        // Runs the full load first, so a corrupt record is reset before any ID is bound; the
        // nested synchronized call is reentrant.
        val current = loadOrCreate()
        // Rebinding the same ID passes: bound 7, then binding 7 succeeds and binding 8 throws
        // IllegalStateException.
        check(current.deviceId == null || current.deviceId == deviceId) {
            "A bound TV credential cannot be reassigned to another device"
        }
        preferences.edit {
            putInt(KEY_DEVICE_ID, deviceId)
        }
    }

    @Synchronized
    override fun clear() {
        preferences.edit {
            STORED_KEYS.forEach(::remove)
        }
    }

    private fun persistEncrypted(credential: StoredDeviceCredential) {
        val encrypted = cipher.encrypt(credential.secret.toByteArray(Charsets.UTF_8))
        preferences.edit {
            putString(KEY_IV, encrypted.iv.toLowerHex())
            putString(KEY_CIPHERTEXT, encrypted.ciphertext.toLowerHex())
            // A credential without an ID removes any stale deviceId, so the old ID is not paired
            // with a new secret.
            credential.deviceId?.let { putInt(KEY_DEVICE_ID, it) } ?: remove(KEY_DEVICE_ID)
        }
    }

    private fun readStoredRecord(): StoredCredentialRecord? {
        val hasIv = preferences.contains(KEY_IV)
        val hasCiphertext = preferences.contains(KEY_CIPHERTEXT)
        val hasDeviceId = preferences.contains(KEY_DEVICE_ID)
        // A lone deviceId, or only one of iv and ciphertext, is an incomplete record and not the
        // empty case.
        if (!hasIv && !hasCiphertext && !hasDeviceId) return null
        if (!hasIv || !hasCiphertext) throw CorruptCredentialRecord("Stored credential is incomplete")

        val iv = preferences.getString(KEY_IV)
            ?: throw CorruptCredentialRecord("Stored credential IV is missing")
        val ciphertext = preferences.getString(KEY_CIPHERTEXT)
            ?: throw CorruptCredentialRecord("Stored credential ciphertext is missing")
        val deviceId = if (hasDeviceId) {
            preferences.getInt(KEY_DEVICE_ID)
                ?: throw CorruptCredentialRecord("Stored device ID is missing")
        } else {
            null
        }
        deviceId?.let {
            if (it <= 0) throw CorruptCredentialRecord("Stored device ID is invalid")
        }
        return StoredCredentialRecord(iv, ciphertext, deviceId)
    }

    /**
     * Turns bad hex into CorruptCredentialRecord, so loadOrCreate resets instead of letting
     * IllegalArgumentException escape.
     */
    private fun String.decodeStoredHex(): ByteArray = try {
        decodeLowerHex()
    } catch (error: IllegalArgumentException) {
        throw CorruptCredentialRecord("Stored encrypted value is invalid", error)
    }

    // Wipes the stored credential and signals the caller that it must be re-created.
    private fun resetCredential(cause: Throwable? = null): Nothing {
        clear()
        throw CredentialResetRequired(cause)
    }

    private companion object {
        const val PREFERENCES_NAME = "magibox_tv_device_credential"
        const val KEY_IV = "iv"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_DEVICE_ID = "deviceId"

        val STORED_KEYS = setOf(KEY_IV, KEY_CIPHERTEXT, KEY_DEVICE_ID)
        val DEVICE_SECRET_PATTERN = Regex("[a-f0-9]{64}")
    }
}
