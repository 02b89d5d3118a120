package ai.garletro.tv.data.update

import ai.garletro.tv.auth.TvAuthState

/**
 * True when the auth state allows an update to be offered: a fresh
 * [TvAuthState.Pairing] (no previous session), [TvAuthState.Offline] or
 * [TvAuthState.DeviceBlocked]. [TvAuthState.Loading], authenticated,
 * environment-check and re-pairing states are ineligible.
 */
fun isUpdateEligible(state: TvAuthState): Boolean = when (state) {
    is TvAuthState.Authenticated,
    is TvAuthState.EnvironmentCheck,
    -> false

    is TvAuthState.Pairing -> state.previousSession == null

    is TvAuthState.Offline,
    is TvAuthState.DeviceBlocked,
    -> true

    // Loading is an object, so it is matched by equality rather than with is.
    TvAuthState.Loading -> false
}

/**
 * A missing manifest also gives UpToDate, so callers cannot tell it apart from having no newer
 * version. Example: current 5, minimum 6, manifest 7 gives Required, and manifest 5 gives
 * UpToDate.
 */
fun decideUpdate(
    manifest: AppUpdateManifest?,
    currentVersionCode: Int,
    minSupportedVersionCode: Int,
): UpdateVerdict {
    if (manifest == null) return UpdateVerdict.UpToDate
    // An equal version is up to date, so republishing the same versionCode never prompts an
    // update.
    if (manifest.versionCode <= currentVersionCode) return UpdateVerdict.UpToDate
    // Required only when a newer manifest exists; being below the minimum alone does not force
    // anything.
    return if (currentVersionCode < minSupportedVersionCode) {
        UpdateVerdict.Required(manifest)
    } else {
        UpdateVerdict.Available(manifest)
    }
}
