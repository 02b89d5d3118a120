/*
 * Each nextSlot call hands out the next LogSlot.
 */
package ai.garletro.tv.logging

/** 提供下一个日志槽位。 */
interface SessionProvider {
    fun nextSlot(): LogSlot
}
