package ai.garletro.tv.logging

/** 提供下一个日志槽位。 */
interface SessionProvider {
    /**
     * Returns null when no slot is available; callers must handle that.
     */
    fun nextSlot(): LogSlot?
}
