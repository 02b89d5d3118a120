/*
 * Loads or creates a stored credential, binds and peeks a device id, clears.
 */
package ai.garletro.tv.auth

internal interface DeviceCredentialStore {
    fun loadOrCreate(): StoredDeviceCredential
    fun bindDeviceId(deviceId: Int)
    fun peekDeviceId(): Int?
    fun clear()
}
