/*
 * Reads the crash files CrashHandler leaves in crashDir and turns the valid ones into PendingCrash
 * values, then into level-4 crash LogEvents. It also holds the names and byte limits both sides
 * share. A file that cannot be read or parsed, or lacks any field, is dropped without failing the
 * whole list. toEvent keeps the new event's elapsed time apart from the crash-time value it puts
 * in attrs.
 */
package ai.garletro.tv.logging

import com.google.gson.Gson
import java.io.File

/**
 * One Gson instance shared by every pendingCrashes call.
 */
private val readGson = Gson()

// crashDir 内全部终态崩溃记录（不含占位文件），按文件名升序返回。
fun crashRecordFiles(crashDir: File): List<File> =
    crashDir.listFiles { file ->
        file.isFile && file.name.startsWith(CRASH_PREFIX) && file.name.endsWith(CRASH_SUFFIX)
    }?.sortedBy { it.name } ?: emptyList()

// 读取待上传的崩溃记录：解析失败或字段缺失的崩溃记录跳过。
fun pendingCrashes(crashDir: File): List<PendingCrash> =
    crashRecordFiles(crashDir)
        .mapNotNull { file ->
            runCatching { readGson.fromJson(file.readText(), CrashRecord::class.java) }
                .getOrNull()
                ?.let { record ->
                    PendingCrash(
                        occurredAt = record.occurredAt ?: return@mapNotNull null,
                        elapsedRealtimeMs = record.elapsedRealtimeMs ?: return@mapNotNull null,
                        stack = record.stack ?: return@mapNotNull null,
                    )
                }
        }

// PendingCrash→可入队事件：kind crash / event crash.uncaught，崩溃时的 elapsedRealtimeMs
// 写入 context.crashElapsedRealtimeMs，stack 截断至 ≤8KB。
fun PendingCrash.toEvent(seq: Long, elapsedRealtimeMs: Long): LogEvent = LogEvent(
    seq = seq,
    occurredAt = occurredAt,
    elapsedRealtimeMs = elapsedRealtimeMs,
    level = 4,
    category = "crash",
    event = CRASH_EVENT_NAME,
    message = truncateUtf8Bytes(stack, MESSAGE_MAX_BYTES),
    attrs = mapOf("crashElapsedRealtimeMs" to this.elapsedRealtimeMs),
)

// 字符串 UTF-8 字节上限裁剪：按字节 ≤ maxBytes 裁剪后前向回退到
// 完整字符边界（续字节高两位为 10 的回退至首字节），裁剪产物恒为合法 UTF-8。
fun truncateUtf8Bytes(s: String, maxBytes: Int): String {
    val bytes = s.toByteArray(Charsets.UTF_8)
    // A string already within the limit is returned as the same instance, without re-decoding.
    if (bytes.size <= maxBytes) return s
    var end = maxBytes
    // bytes[maxBytes] is in range because the array is longer. For example, "ab中" is 5 bytes; with
    // maxBytes 4, end steps from 4 to 2 past two continuation bytes and "ab" is returned.
    while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
    return bytes.decodeToString(0, end)
}

internal const val RESERVE_NAME = "reserve.bin"

/**
 * Size of the zero-filled reserve; preallocate skips rewriting once the file is at least this
 * long.
 */
internal const val RESERVE_BYTES = 65536

/**
 * Byte cap on the stack when the crash is written; toEvent trims again to MESSAGE_MAX_BYTES.
 */
internal const val CRASH_STACK_MAX_BYTES = 32768

/**
 * The prefix and the suffix together mark final crash records, which keeps reserve.bin out of the
 * listing.
 */
internal const val CRASH_PREFIX = "crash-"

internal const val CRASH_SUFFIX = ".json"

private const val CRASH_EVENT_NAME = "crash.uncaught"
