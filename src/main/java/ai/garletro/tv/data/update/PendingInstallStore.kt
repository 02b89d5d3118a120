package ai.garletro.tv.data.update

/**
 * Durable record of the most recent in-app APK install submission, so a later
 * launch can reconcile what was requested against the version actually running.
 */
interface PendingInstallStore {
    /** Records a freshly submitted install. Must be synchronously durable. */
    fun record(versionCode: Int, nowMillis: Long)

    /** The last recorded install, or null if none / already consumed. */
    fun read(): PendingInstall?

    /** Drops the record once the outcome has been reconciled. */
    fun clear()
}
