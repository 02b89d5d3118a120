/*
 * Receiver of the edit block: puts strings or ints, or removes keys.
 */
package ai.garletro.tv.auth

internal interface CredentialPreferencesEditor {
    fun putString(key: String, value: String)
    fun putInt(key: String, value: Int)
    fun remove(key: String)
}
