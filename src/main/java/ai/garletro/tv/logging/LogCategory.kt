/*
 * Defines the ten category strings for log events and gathers them in ALL, which callers can use
 * to test membership.
 */
package ai.garletro.tv.logging

/**
 * 日志事件的大类常量；[ALL] 为全部取值。
 */
object LogCategory {
    const val LIFECYCLE = "lifecycle"
    const val AUTH = "auth"
    const val NETWORK = "network"
    const val COURSE = "course"
    const val PLAYER = "player"
    const val UPDATE = "update"
    const val INPUT = "input"
    const val RUNTIME = "runtime"
    const val CRASH = "crash"
    const val SELFCHECK = "selfcheck"

    /**
     * A new constant must also be listed here, or ALL will not contain it.
     */
    val ALL: Set<String> = setOf(
        LIFECYCLE,
        AUTH,
        NETWORK,
        COURSE,
        PLAYER,
        UPDATE,
        INPUT,
        RUNTIME,
        CRASH,
        SELFCHECK,
    )
}
