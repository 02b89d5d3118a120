package ai.garletro.tv.auth

import android.content.SharedPreferences

/**
 * Forwards each edit to the wrapped editor; the caller commits it.
 */
internal class SharedPreferencesCredentialEditor(
    private val editor: SharedPreferences.Editor,
) : CredentialPreferencesEditor {
    /**
     * These calls only stage changes. They reach the preferences once the wrapped editor is
     * committed or applied.
     */
    override fun putString(key: String, value: String) {
        editor.putString(key, value)
    }

    override fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    override fun remove(key: String) {
        editor.remove(key)
    }
}
