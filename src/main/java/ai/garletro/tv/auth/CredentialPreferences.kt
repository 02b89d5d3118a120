/*
 * Reads strings and ints by key; all writes happen inside one edit block.
 */
package ai.garletro.tv.auth

internal interface CredentialPreferences {
    fun getString(key: String): String?
    fun getInt(key: String): Int?
    fun contains(key: String): Boolean
    fun edit(update: CredentialPreferencesEditor.() -> Unit)
}
