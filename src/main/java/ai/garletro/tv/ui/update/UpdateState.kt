/*
 * Models the update flow as a sealed set of states plus two helpers that classify them. Idle and
 * Checking are silent and carry no data. PermissionRequired, Downloading, ReadyToInstall,
 * AwaitingUserConfirm and Failed each carry a required flag, so a forced update stays forced
 * through permission, download, install and failure. isUpdateOverlayVisible shows the overlay for
 * any non-silent state, and isForcedUpdate returns the carried flag, true for Required and false
 * for Available.
 */
package ai.garletro.tv.ui.update

import ai.garletro.tv.data.update.AppUpdateManifest

/**
 * 升级 UI 状态机。`Idle` 与 `Checking` 为静默状态，UI 不显示任何覆盖层；其余状态对应升级弹窗。
 */
sealed interface UpdateState {

    /** 静默状态。 */
    data object Idle : UpdateState

    /** 静默：检查中。 */
    data object Checking : UpdateState

    /** 缺「安装未知来源应用」授权。 */
    data class PermissionRequired(val manifest: AppUpdateManifest, val required: Boolean) : UpdateState

    /** 可选更新。 */
    data class Available(val manifest: AppUpdateManifest) : UpdateState

    /** 强制更新。 */
    data class Required(val manifest: AppUpdateManifest) : UpdateState

    /** 正在下载 APK，[bytesDownloaded] 已下载字节。 */
    data class Downloading(
        val manifest: AppUpdateManifest,
        val bytesDownloaded: Long,
        val required: Boolean,
    ) : UpdateState

    /** APK 已下载，等待触发系统安装。 */
    data class ReadyToInstall(val manifest: AppUpdateManifest, val required: Boolean) : UpdateState

    /** 已调起系统安装，正等待用户确认。 */
    data class AwaitingUserConfirm(val manifest: AppUpdateManifest, val required: Boolean) : UpdateState

    /** 升级失败，[message] 为错误信息。 */
    data class Failed(val manifest: AppUpdateManifest, val message: String, val required: Boolean) : UpdateState
}

/** 是否处于需要弹窗展示的活动状态。 */
fun isUpdateOverlayVisible(state: UpdateState): Boolean =
    state !is UpdateState.Idle && state !is UpdateState.Checking

/** 是否为强制更新态。 */
fun isForcedUpdate(state: UpdateState): Boolean =
    when (state) {
        is UpdateState.Required -> true
        is UpdateState.Downloading -> state.required
        is UpdateState.ReadyToInstall -> state.required
        is UpdateState.AwaitingUserConfirm -> state.required
        is UpdateState.PermissionRequired -> state.required
        is UpdateState.Failed -> state.required
        is UpdateState.Available -> false
        // Silent states are never forced. This when has no else branch, so adding a new
        // UpdateState stops compiling until it is classified here.
        UpdateState.Idle, UpdateState.Checking -> false
    }
