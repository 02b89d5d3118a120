package ai.garletro.tv.data.update

/** Outcome of comparing the installed app against the remote manifest gate. */
sealed interface UpdateVerdict {
    /** No manifest was given, or the app is already at or above its version. */
    data object UpToDate : UpdateVerdict

    /** A newer release exists and the installed build is at or above the minimum supported version. */
    data class Available(val manifest: AppUpdateManifest) : UpdateVerdict

    /** A newer release exists and the installed build is below the minimum supported version. */
    data class Required(val manifest: AppUpdateManifest) : UpdateVerdict
}
