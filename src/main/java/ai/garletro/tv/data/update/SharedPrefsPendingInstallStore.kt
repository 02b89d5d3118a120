/*
 * Keeps at most one pending install as two keys in a private preferences file. record overwrites
 * both keys, read rebuilds a PendingInstall from them, and clear removes them.
 */
package ai.garletro.tv.data.update

import android.content.Context

/**
 * [PendingInstallStore] backed by a tiny standalone SharedPreferences file.
 *
 * `commit()` writes synchronously, so the record is durable on disk right away.
 */
class SharedPrefsPendingInstallStore(context: Context) : PendingInstallStore {
    private val prefs = context.getSharedPreferences("magibox_update", Context.MODE_PRIVATE)

    override fun record(versionCode: Int, nowMillis: Long) {
        prefs.edit()
            .putInt(KEY_VERSION_CODE, versionCode)
            .putLong(KEY_SUBMITTED_AT, nowMillis)
            .commit()
    }

    override fun read(): PendingInstall? {
        val versionCode = prefs.getInt(KEY_VERSION_CODE, 0)
        // A missing key reads as 0, so both an absent record and a stored version code of 0 or
        // below come back as null.
        if (versionCode <= 0) return null
        return PendingInstall(
            versionCode = versionCode,
            submittedAtMillis = prefs.getLong(KEY_SUBMITTED_AT, 0L),
        )
    }

    override fun clear() {
        // After both keys are removed, read returns null until the next record.
        prefs.edit()
            .remove(KEY_VERSION_CODE)
            .remove(KEY_SUBMITTED_AT)
            .commit()
    }

    private companion object {
        const val KEY_VERSION_CODE = "pending_install_version_code"
        const val KEY_SUBMITTED_AT = "pending_install_submitted_at"
    }
}
