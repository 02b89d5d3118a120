package ai.garletro.tv.ui.update

import ai.garletro.tv.data.update.ApkInstaller
import ai.garletro.tv.data.update.AppUpdateManifest
import ai.garletro.tv.data.update.InstallOutcome
import ai.garletro.tv.data.update.InstallStatusOutcome
import ai.garletro.tv.data.update.InstallSubmitResult
import ai.garletro.tv.data.update.PendingInstallStore
import ai.garletro.tv.data.update.UpdateVerdict
import ai.garletro.tv.data.update.decideUpdate
import ai.garletro.tv.data.update.reconcileInstall
import ai.garletro.tv.logging.TvLogger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 日志化 verdict。 */
private fun UpdateVerdict.toLogValue(): String = when (this) {
    // Stable lowercase names keep log output independent of class names; the when has no else, so
    // a new verdict must get a value here.
    UpdateVerdict.UpToDate -> "up_to_date"
    is UpdateVerdict.Available -> "available"
    is UpdateVerdict.Required -> "required"
}

/**
 * The single owner of the update state machine. Install status arrives as
 * [InstallStatusOutcome] and eligibility from the app shell via [onEligibilityChanged].
 *
 * Pending-install bookkeeping runs on [io].
 */
class UpdateViewModel(
    private val currentVersionCode: Int,
    private val fetchManifest: suspend () -> AppUpdateManifest?,
    /**
     * Downloads to a known file and returns it (or a failure). The file is handed to the
     * installer afterwards.
     */
    private val downloadManifest: suspend (AppUpdateManifest, (Long) -> Unit) -> Result<File>,
    private val installer: ApkInstaller,
    private val pendingInstalls: PendingInstallStore,
    /** Deletes update APKs except for [retainForTargetVersionCode]. */
    private val cleanStaleDownloads: (retainForTargetVersionCode: Int?) -> Unit,
    private val nowMillis: () -> Long,
    private val io: CoroutineDispatcher,
    private val logger: TvLogger? = null,
) : ViewModel() {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Remote-eligibility from the app shell. */
    private var eligible = false

    /**
     * This is the current check or download job. It is null after a reset and replaced whenever a
     * new check or download starts.
     */
    private var work: Job? = null

    /**
     * The last known remote minimum-supported version. The shell updates it via
     * [onMinSupportedVersionChanged]; until then it stays 0.
     */
    private var minSupportedVersionCode = 0

    init {
        // On every launch, reconcile any pending in-app install before anything else.
        // Uses this process's own versionCode as current-installed.
        viewModelScope.launch {
            withContext(io) {
                val pending = pendingInstalls.read()
                // Reconciliation compares the recorded pending install against this process's own
                // versionCode. Every branch clears the record, so a pending install is judged at
                // most once per record.
                when (reconcileInstall(pending, currentVersionCode, nowMillis())) {
                    InstallOutcome.Succeeded -> {
                        pendingInstalls.clear()
                        // Passing null keeps no target version, so every update APK is deleted
                        // once the new version is running.
                        cleanStaleDownloads(null)
                        logger?.log(1, "update", "update.applied",
                            attrs = mapOf("versionCode" to currentVersionCode))
                    }
                    // Downloads are not cleaned on this branch, unlike the other two. The APKs
                    // stay on disk for a later attempt to reuse or for a later cleanup.
                    InstallOutcome.FailedOrCancelled -> {
                        pendingInstalls.clear()
                        logger?.log(2, "update", "update.rollback_detected",
                            attrs = mapOf(
                                "pendingVersionCode" to pending?.versionCode,
                                "currentVersionCode" to currentVersionCode,
                            ))
                    }
                    InstallOutcome.None -> {
                        pendingInstalls.clear()
                        cleanStaleDownloads(null)
                    }
                }
            }
        }
    }

    /**
     * The shell calls this with whether we are eligible to check.
     * Becoming eligible triggers a check; ceasing resets, except during forced updates,
     * which must not be dismissable.
     */
    fun onEligibilityChanged(value: Boolean) {
        // Repeated calls with the same value do nothing, so a repeated "eligible" signal never
        // cancels and restarts a check already in flight.
        if (eligible == value) return
        eligible = value
        if (value) check() else reset()
    }

    fun onMinSupportedVersionChanged(minSupported: Int) {
        if (minSupportedVersionCode == minSupported) return
        minSupportedVersionCode = minSupported
        val current = _state.value
        // Only a Required state is re-evaluated here. Any other state, if eligible, triggers a
        // full check, because its manifest may be stale or absent.
        if (current is UpdateState.Required) {
            // Re-evaluate the forced state against the new floor without a network call.
            _state.value = when (val verdict = decideUpdate(current.manifest, currentVersionCode, minSupportedVersionCode)) {
                UpdateVerdict.UpToDate -> UpdateState.Idle
                is UpdateVerdict.Available -> UpdateState.Available(verdict.manifest)
                is UpdateVerdict.Required -> current
            }
        } else if (eligible) {
            check()
        }
    }

    private fun reset() {
        // Never drop a forced update: it must not be cancelled or dismissed by navigation.
        if (isForcedUpdate(_state.value)) return
        work?.cancel()
        work = null
        _state.value = UpdateState.Idle
    }

    private fun check() {
        // A forced update is never overwritten by a new check. The user must still resolve it
        // through download and install.
        if (isForcedUpdate(_state.value)) return
        // Only one job at a time writes to the state. Cancelling the previous one stops a late
        // result from overwriting a newer state.
        work?.cancel()
        work = viewModelScope.launch {
            _state.value = UpdateState.Checking
            val manifest = fetchManifest()
            val verdict = decideUpdate(manifest, currentVersionCode, minSupportedVersionCode)
            logger?.log(
                1, "update", "update.verdict_computed",
                attrs = mapOf("verdict" to verdict.toLogValue()),
            )
            _state.value = when (verdict) {
                UpdateVerdict.UpToDate -> UpdateState.Idle
                is UpdateVerdict.Available -> UpdateState.Available(verdict.manifest)
                is UpdateVerdict.Required -> UpdateState.Required(verdict.manifest)
            }
        }
    }

    fun startDownload() {
        val source = state.value
        val manifest = when (source) {
            is UpdateState.Available -> source.manifest
            is UpdateState.Required -> source.manifest
            is UpdateState.Failed -> source.manifest
            // Retry from the permission screen once the user may have granted it.
            is UpdateState.PermissionRequired -> source.manifest
            else -> return
        }
        // Whether the update is forced is captured from the source state before it is replaced. It
        // then travels through every later state, so a failure or retry can still return to the
        // forced form.
        val forced = isForcedUpdate(source)
        // The permission check comes before any running work is cancelled, so being blocked does
        // not disturb a job that is already running.
        if (!installer.canInstall()) {
            _state.value = UpdateState.PermissionRequired(manifest, forced)
            return
        }
        work?.cancel()
        work = viewModelScope.launch {
            _state.value = UpdateState.Downloading(manifest, 0L, forced)
            // The progress callback replaces the whole state on each call. Collectors therefore
            // see every reported byte count, starting from the 0 emitted just above.
            val result = downloadManifest(manifest) { downloaded ->
                _state.value = UpdateState.Downloading(manifest, downloaded, forced)
            }
            result
                .onSuccess { file ->
                    _state.value = UpdateState.ReadyToInstall(manifest, forced)
                    submit(manifest, file, forced)
                }
                .onFailure { error ->
                    _state.value = UpdateState.Failed(manifest, error.message ?: "Download failed", forced)
                }
        }
    }

    private suspend fun submit(manifest: AppUpdateManifest, file: File, required: Boolean) {
        // Record intent before handing off to the system: if the pending-record write
        // fails, nothing below runs and no rollback can ever be misattributed to this install.
        withContext(io) { pendingInstalls.record(manifest.versionCode, nowMillis()) }
        // The installer is called only after the record write has completed on io.
        when (val submitted = installer.install(file, manifest.versionCode)) {
            InstallSubmitResult.Submitted -> {
                logger?.log(1, "update", "update.install_submitted",
                    attrs = mapOf("versionCode" to manifest.versionCode))
                _state.value = UpdateState.AwaitingUserConfirm(manifest, required)
            }
            is InstallSubmitResult.Rejected -> {
                // The submission was refused outright: drop the intent, or a later startup
                // would misattribute our own failed submission to a rollback.
                withContext(io) { pendingInstalls.clear() }
                logger?.log(2, "update", "update.install_rejected", submitted.reason,
                    attrs = mapOf("versionCode" to manifest.versionCode))
                _state.value = UpdateState.Failed(manifest, submitted.reason, required)
            }
        }
    }

    /** Reports the installer's status. Only meaningful once an install is awaiting confirm. */
    fun onInstallStatus(outcome: InstallStatusOutcome) {
        when (outcome) {
            // An intermediate status changes nothing. The state stays AwaitingUserConfirm until a
            // definitive outcome arrives.
            InstallStatusOutcome.PendingUserAction -> Unit
            InstallStatusOutcome.Succeeded -> {
                // Ignore success when nothing was awaiting confirm (a stray/late broadcast).
                if (_state.value !is UpdateState.AwaitingUserConfirm) return
                logger?.log(1, "update", "update.install_status_succeeded")
                _state.value = UpdateState.Idle
            }
            is InstallStatusOutcome.Failed -> {
                // Only acted on while an install is awaiting confirmation.
                val awaiting = _state.value as? UpdateState.AwaitingUserConfirm ?: return
                // A definitive failure settles the intent: clear it so a later unrelated upgrade
                // cannot be misattributed as a rollback.
                clearPendingInstall()
                logger?.log(2, "update", "update.install_status_failed",
                    outcome.message, errorCode = outcome.statusCode?.toString())
                // The failure keeps the required flag from the awaiting state, so a forced update
                // stays forced through a retry.
                _state.value = UpdateState.Failed(awaiting.manifest, outcome.message, awaiting.required)
            }
        }
    }

    /** Returns the user from installer settings; retry the flow if it was granted. */
    fun onPermissionSettingsReturned() {
        val blocked = _state.value as? UpdateState.PermissionRequired ?: return
        if (installer.canInstall()) {
            // Restore the pre-block form for manifest availability, then re-enter the flow
            // (which re-checks the permission and, if still denied, re-blocks).
            _state.value = if (blocked.required) UpdateState.Required(blocked.manifest) else UpdateState.Available(blocked.manifest)
            // startDownload reads the state just restored and checks the permission again. If the
            // permission is still denied, it returns to PermissionRequired.
            startDownload()
        }
        // else stay on PermissionRequired.
    }

    fun dismiss() {
        val current = _state.value
        if (current is UpdateState.AwaitingUserConfirm) {
            // Abandoning the system prompt leaves no install outcome; drop the intent now so
            // the next launch does not report it as a rollback.
            clearPendingInstall()
            // Leaving the system prompt of a forced update returns to Required, not Idle, so the
            // forced screen reappears.
            _state.value = if (current.required) UpdateState.Required(current.manifest) else UpdateState.Idle
        } else if (current !is UpdateState.Required) {
            reset()
        }
        // Required never clears on dismiss.
    }

    private fun clearPendingInstall() {
        // The clear is launched and not awaited, so the state change that follows happens without
        // waiting for the store write.
        viewModelScope.launch { withContext(io) { pendingInstalls.clear() } }
    }

    class Factory(
        private val currentVersionCode: Int,
        private val fetchManifest: suspend () -> AppUpdateManifest?,
        private val downloadManifest: suspend (AppUpdateManifest, (Long) -> Unit) -> Result<File>,
        private val installer: ApkInstaller,
        private val pendingInstalls: PendingInstallStore,
        private val cleanStaleDownloads: (retainForTargetVersionCode: Int?) -> Unit,
        private val nowMillis: () -> Long,
        private val io: CoroutineDispatcher,
        private val logger: TvLogger? = null,
    ) : ViewModelProvider.Factory {
        /**
         * The factory always builds an UpdateViewModel, whatever modelClass is requested. The cast
         * holds only when the caller asks for this class or a supertype.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            UpdateViewModel(
                currentVersionCode,
                fetchManifest,
                downloadManifest,
                installer,
                pendingInstalls,
                cleanStaleDownloads,
                nowMillis,
                io,
                logger,
            ) as T
    }
}
