/*
 * Hands out (session binding, sequence number) pairs for log events and opens a new session
 * whenever the identity changes. Each session is one immutable Active object holding its identity,
 * binding and counter, which an AtomicReference swaps out whole. A slot from nextSlot therefore
 * never mixes one session's binding with another's seq. Rotation goes through onIdentityChanged
 * under a lock, while readers never lock.
 */
package ai.garletro.tv.logging

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 会话与序号管理：**每次身份变化换新 sessionId**；同 session 内 seq 单调。
 *
 * 绑定快照与取 seq **必须原子**：一次拍一份不可变 [Active]，绑定与 [AtomicLong] 序号同属它，
 * 身份一变换整份——读者不可能见到新 sessionId 配旧身份（或拿到被另一会话消耗的 seq）。
 * 构造时立即创建一次初始会话（身份为 [LogIdentity.Anonymous]）。
 *
 * @param clock 时钟，注入便于测试确定性。
 * @param fingerprintProvider 设备指纹，仅匿名会话使用。
 */
public class LogSession(
    private val appVersionCode: Int,
    private val clock: () -> Long,
    private val fingerprintProvider: () -> String,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) : SessionProvider {
    /**
     * 一个会话的不可变切片：身份 + 与之同生共死的绑定 + 序号计数器。原子切换即整份替换，
     * 序号天然从新会话的 0 起算（[activeFor] 内 [AtomicLong] 重建为 0）。
     */
    private class Active(
        val identity: LogIdentity,
        val binding: SessionBinding,
        val seq: AtomicLong,
    )

    private val rotationLock = Any()

    // Built during construction, so idGenerator, clock and fingerprintProvider are each called
    // once before any other method runs.
    private val active = AtomicReference(activeFor(LogIdentity.Anonymous))

    override fun nextSlot(): LogSlot {
        val current = active.get()
        /**
         * Binding and seq come from one snapshot; the first slot in a session gets seq 0, the next
         * gets 1.
         */
        return LogSlot(current.binding, current.seq.getAndIncrement())
    }

    public fun currentSessionId(): String = active.get().binding.sessionId

    public fun currentIdentity(): LogIdentity = active.get().identity

    /**
     * 身份变化通知（登录 / 登出 / 切回匿名）：与旧身份不同则换新 sessionId 重置序号；
     * 新匿名会话带设备指纹。
     */
    public fun onIdentityChanged(identity: LogIdentity) {
        // Locking makes the compare and the swap a single step, so two concurrent changes cannot
        // both rotate away from the same old session.
        synchronized(rotationLock) {
            // Data class equality: reporting Device(5) again keeps the session, while going from
            // Device(5) to Device(6) rotates it.
            if (active.get().identity != identity) {
                active.set(activeFor(identity))
            }
        }
    }

    private fun activeFor(identity: LogIdentity): Active = Active(
        identity = identity,
        binding = SessionBinding(
            sessionId = idGenerator(),
            schemaVersion = LOG_SCHEMA_VERSION,
            appVersionCode = appVersionCode,
            startedAt = formatLogTimestamp(clock()),
            // 仅匿名会话携指纹；指纹读取异常则为 null，不阻断日志。
            fingerprint = if (identity is LogIdentity.Anonymous) {
                runCatching { fingerprintProvider() }.getOrNull()
            } else {
                null
            },
            anonymous = identity is LogIdentity.Anonymous,
        ),
        seq = AtomicLong(0L),
    )
}

/**
 * Accepts the 8-4-4-4-12 hex form that the default UUID generator produces.
 */
private val SESSION_ID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/** [LogSession]이 만드는 sessionId 형식(UUID 문자열)인지 본다. */
fun isValidSessionId(sessionId: String): Boolean = SESSION_ID_PATTERN.matches(sessionId)
