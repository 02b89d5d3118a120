package ai.garletro.tv.data.update

/** A submitted install: the target version and when it was handed to the system. */
data class PendingInstall(val versionCode: Int, val submittedAtMillis: Long)
