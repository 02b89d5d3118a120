package ai.garletro.tv.logging

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides when a buffered log entry is important enough to schedule an
 * out-of-band upload.
 *
 * Rules:
 *  - [onAppended] fires only for entries at or above [minLevel].
 *  - The first matching record after an idle period arms a one-shot
 *    schedule with [debounceMs] delay.
 *  - Subsequent records during the debounce window are coalesced — they
 *    don't reschedule, so a burst of matching records produces one
 *    upload, not one per record.
 *  - [onFlush] clears the debounce flag, freeing the next record to
 *    arm a fresh schedule.
 */
class UrgentUploadTrigger(
    private val minLevel: Int = TvLogger.LEVEL_ERROR,
    private val debounceMs: Long = 3000L,
    private val schedule: (delayMs: Long) -> Unit,
) {

    private val scheduled = AtomicBoolean(false)

    /**
     * @param level numeric log level, compared against [minLevel].
     */
    fun onAppended(level: Int) {
        // With the default minLevel 3, levels 0 to 2 are ignored and 3 and above arm.
        if (level < minLevel) return
        arm()
    }

    fun arm() {
        // compareAndSet lets only the first caller since the last onFlush schedule an upload;
        // concurrent callers see true and return, so a burst yields one schedule call.
        if (scheduled.compareAndSet(false, true)) {
            schedule(debounceMs)
        }
    }

    fun onFlush() {
        // Until this runs, no further upload is scheduled however many urgent records arrive; a
        // caller that never flushes silences the trigger.
        scheduled.set(false)
    }
}
