package ai.garletro.tv.logging

import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN

/** `onTrimMemory` [level]의 안정적 이름이다. */
fun trimMemoryLevelName(level: Int): String =
  when (level) {
    // Unrecognised levels fall through to "unknown_" followed by the number, so new platform
    // levels still get a distinct name.
    TRIM_MEMORY_RUNNING_MODERATE -> "running_moderate"
    TRIM_MEMORY_RUNNING_LOW -> "running_low"
    TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
    TRIM_MEMORY_UI_HIDDEN -> "ui_hidden"
    TRIM_MEMORY_BACKGROUND -> "background"
    TRIM_MEMORY_MODERATE -> "moderate"
    TRIM_MEMORY_COMPLETE -> "complete"
    else -> "unknown_$level"
  }

// 수동 수집 번들의 reason 과 허용되는 번들 reason 목록.
const val COLLECT_BUNDLE_REASON = "manual"
/**
 * "manual" is a member of this set, so manual collection bundles pass the reason check.
 */
val VALID_BUNDLE_REASONS = setOf("crash", "anr", "manual", "exit_info")

/** 다음 업로드를 곧바로 이어 갈 때의 지연. */
private const val IMMEDIATE_NEXT_MS = 1_000L

/**
 * [UploadOutcome]에 따라 다음 업로드까지의 지연을 정한다 — 보낸 것이 있는 [UploadOutcome.Done]과
 * [UploadOutcome.Busy]는 곧바로, [UploadOutcome.Retry]는 지정된 지연 후, 나머지는 일반 주기로.
 */
fun nextUploadDelayMs(
  outcome: UploadOutcome,
  intervalMs: Long,
): Long =
  when (outcome) {
    is UploadOutcome.Done -> if (outcome.sent + outcome.deadLettered <= 0) intervalMs else IMMEDIATE_NEXT_MS
    is UploadOutcome.Retry -> outcome.afterMs
    // Done with zero sent and zero dead-lettered waits a full interval just like Idle, which
    // avoids rapid polling when nothing is left to send.
    UploadOutcome.Idle -> intervalMs
    // When another flush is running, this retries after 1 second; shouldRearmUrgent re-arms urgent
    // delivery for this same case.
    UploadOutcome.Busy -> IMMEDIATE_NEXT_MS
  }

/**
 * 급송 트리거를 다시 무장할지 정한다. [UploadOutcome.Busy]일 때만 true 다.
 */
fun shouldRearmUrgent(outcome: UploadOutcome): Boolean =
  when (outcome) {
    // The when is exhaustive with no else branch, so adding an UploadOutcome subtype forces a
    // decision here.
    UploadOutcome.Busy -> true
    is UploadOutcome.Done, UploadOutcome.Idle, is UploadOutcome.Retry -> false
  }
