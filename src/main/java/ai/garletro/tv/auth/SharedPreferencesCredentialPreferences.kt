/*
 * Backs CredentialPreferences with Android SharedPreferences. edit opens one editor, runs the
 * caller's block on a wrapper of it, and then saves with apply, which writes asynchronously.
 */
package ai.garletro.tv.auth

import android.content.SharedPreferences

internal class SharedPreferencesCredentialPreferences(
    private val preferences: SharedPreferences,
) : CredentialPreferences {
    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * getInt gives 0 for a missing key rather than null, so a caller needs contains to tell
     * absence apart.
     */
    override fun getInt(key: String): Int? = preferences.getInt(key, 0)

    override fun edit(update: CredentialPreferencesEditor.() -> Unit) {
        preferences.edit()
            .also { editor -> SharedPreferencesCredentialEditor(editor).update() }
            .apply()
    }
}
