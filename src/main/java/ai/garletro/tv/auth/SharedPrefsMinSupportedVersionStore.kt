/*
 * Keeps a single minimum supported version code in a private preferences file. read gives 0 until
 * a value has been written, and write saves through apply, so the value reaches disk
 * asynchronously.
 */
package ai.garletro.tv.auth

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsMinSupportedVersionStore(context: Context) : MinSupportedVersionStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("magibox_tv_auth", Context.MODE_PRIVATE)

    override fun read(): Int = prefs.getInt(KEY_MIN_SUPPORTED_VERSION_CODE, 0)

    override fun write(value: Int) {
        prefs.edit().putInt(KEY_MIN_SUPPORTED_VERSION_CODE, value).apply()
    }

    private companion object {
        const val KEY_MIN_SUPPORTED_VERSION_CODE = "min_supported_version_code"
    }
}
