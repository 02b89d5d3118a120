package ai.garletro.tv.logging

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 单行 NDJSON 的 `level` 字段取值（整型等级 0..4，落盘为小写字符串）。 */
public val LOG_LEVEL_NAMES: Map<Int, String> = mapOf(
    0 to "debug",
    1 to "info",
    2 to "warn",
    3 to "error",
    4 to "fatal",
)

/**
 * 把可读的字符串 `level`（如 `"error"`）映射为整型日志等级。
 *
 * 未知名称返回 `null`。
 */
public fun logLevelFromName(name: String): Int? {
    // Names are exact lowercase keys, so "Error" or " error " returns null rather than a level.
    return LOG_LEVEL_BY_NAME[name]
}

/**
 * Inverse of LOG_LEVEL_NAMES; the names are unique, so no level is lost when keys and values swap.
 */
private val LOG_LEVEL_BY_NAME: Map<String, Int> =
    LOG_LEVEL_NAMES.entries.associate { (level, nameStr) -> nameStr to level }

/**
 * `message` 字段落盘 UTF-8 字节上限。
 */
public const val MESSAGE_MAX_BYTES: Int = 8 * 1024

/** 名称字段（event / errorCode）落盘 UTF-8 字节上限。 */
private const val NAME_MAX_BYTES: Int = 64

/**
 * 单行结构的 `schemaVersion`。
 */
public const val LOG_SCHEMA_VERSION: Int = 1

/**
 * 排队前硬字段校验。返回 null 表示通过，否则为原因。
 *
 *  - `level` 必须在 0..4；
 *  - [LogEvent.category] 必须在 [LogCategory.ALL] 内；
 *  - UTF-8 字节大小：单字段超限整行拒收；
 *  - [LogEvent.durationMs]：非负且不超过服务端 `duration_ms`（INTEGER）上限。
 */
public fun LogEvent.validate(): String? = when {
    seq < 0 -> "seq 不能为负"
    elapsedRealtimeMs < 0 -> "elapsedRealtimeMs 不能为负"
    // Checked before the name lookup, so a level outside 0..4 never reaches LOG_LEVEL_NAMES.
    level !in 0..4 -> "level 必须在 0..4"
    category !in LogCategory.ALL -> "category 不是服务端认可的枚举: $category"
    event.isEmpty() -> "event 不能为空"
    // Limits count encoded bytes, not chars: 64 ASCII letters fit, but a three-byte character
    // takes three of the 64.
    event.utf8Size() > NAME_MAX_BYTES -> "event 超过 $NAME_MAX_BYTES 字节"
    message != null && message.utf8Size() > MESSAGE_MAX_BYTES -> "message 超过 $MESSAGE_MAX_BYTES 字节"
    errorCode != null && errorCode.utf8Size() > NAME_MAX_BYTES -> "errorCode 超过 $NAME_MAX_BYTES 字节"
    durationMs != null && durationMs < 0 -> "durationMs 不能为负"
    // Longs above 2147483647 are rejected here rather than truncated by the integer column
    // downstream.
    durationMs != null && durationMs > Int.MAX_VALUE.toLong() -> "durationMs 超过服务端 duration_ms(INTEGER) 上限"
    else -> null
}

/** 字符串的 UTF-8 字节大小（落盘字节上限口径）。 */
public fun String.utf8Size(): Int = toByteArray(Charsets.UTF_8).size

/**
 * 毫秒精度 ISO-8601 UTC 格式化：
 * `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`，固定 `Locale.US` + `ZoneOffset.UTC`。
 */
private val LOG_TIMESTAMP_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC)

/**
 * Example: epochMs 0 gives "1970-01-01T00:00:00.000Z"; the fixed locale keeps digits ASCII on any
 * device setting.
 */
public fun formatLogTimestamp(epochMs: Long): String = LOG_TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(epochMs))
