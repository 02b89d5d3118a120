/*
 * Builds one bounded DeviceSnapshot per collect call: it reads a single fact set from source,
 * clips each string field to a character or UTF-8 byte limit, formats epoch timestamps, maps the
 * network query to a label and caps the raw map by its encoded size. Wall time, uptime and
 * snapshot id come from the injected clock, elapsed and idGenerator, so tests can fix them.
 */
package ai.garletro.tv.logging

import com.google.gson.Gson
import java.util.UUID

/**
 * 设备环境快照采集器。
 *
 * 一次 [collect] 内完成全部读事实 → 标准化 → 有界化；raw 编码后超过
 * [RAW_MAX_BYTES] 时整体替换为截断标记。
 *
 * 所有平台调用走 [source] 单抽象，时间与 id 由注入的函数提供。
 */
class DeviceSnapshotCollector(
    private val source: SnapshotSource,
    private val appVersionCode: Int,
    private val appVersionName: String?,
    private val clock: () -> Long,
    private val elapsed: () -> Long,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) {
    // Used only to measure the raw map's encoded size; the JSON string itself is discarded and the
    // map is returned as is.
    private val gson = Gson()

    /**
     * 拉取一份新快照。`sessionId` 由调用方提供；
     * `id` 永远新生成，`occurredAt` 锁定到这一刻。
     */
    fun collect(sessionId: String): DeviceSnapshot {
        // Read exactly once per call, so every field of the snapshot comes from the same facts
        // object; clock and elapsed are sampled after this read.
        val facts = source.read()
        return DeviceSnapshot(
            snapshotId = idGenerator(),
            sessionId = sessionId,
            capturedAt = formatLogTimestamp(clock()),
            appVersionCode = appVersionCode,
            appVersionName = appVersionName?.truncateChars(APP_VERSION_NAME_MAX_CHARS),
            androidRelease = facts.androidRelease?.truncateChars(ANDROID_RELEASE_MAX_CHARS),
            sdkInt = facts.sdkInt,
            manufacturer = facts.manufacturer?.truncateChars(HARDWARE_FIELD_MAX_CHARS),
            brand = facts.brand?.truncateChars(HARDWARE_FIELD_MAX_CHARS),
            model = facts.model?.truncateChars(HARDWARE_FIELD_MAX_CHARS),
            board = facts.board?.truncateChars(HARDWARE_FIELD_MAX_CHARS),
            hardware = facts.hardware?.truncateChars(HARDWARE_FIELD_MAX_CHARS),
            buildFingerprint = facts.buildFingerprint?.let { truncateUtf8Bytes(it, BUILD_FINGERPRINT_MAX_BYTES) },
            abiList = facts.abiList?.let { truncateUtf8Bytes(it, ABI_LIST_MAX_BYTES) },
            isTv = facts.isTv,
            locale = facts.locale?.truncateChars(LOCALE_MAX_CHARS),
            deviceTimezone = facts.deviceTimezone?.truncateChars(TIMEZONE_MAX_CHARS),
            // serialNumber 不由终端上报。
            screenWidth = facts.screenWidth,
            screenHeight = facts.screenHeight,
            densityDpi = facts.densityDpi,
            totalRamBytes = facts.totalRamBytes,
            availRamBytes = facts.availRamBytes,
            totalStorageBytes = facts.totalStorageBytes,
            availStorageBytes = facts.availStorageBytes,
            networkType = classifyNetworkType(facts.networkQuery),
            uptimeMs = elapsed(),
            installSource = facts.installSource?.let { truncateUtf8Bytes(it, INSTALL_SOURCE_MAX_BYTES) },
            firstInstallAt = facts.firstInstallAtMs?.let { formatLogTimestamp(it) },
            lastUpdateAt = facts.lastUpdateAtMs?.let { formatLogTimestamp(it) },
            raw = boundedRaw(facts.raw),
        )
    }

    /** raw 字节兜底：编码后超过 [RAW_MAX_BYTES] 时只保留截断标记与原始字节数。 */
    private fun boundedRaw(raw: Map<String, Any>?): Map<String, Any>? {
        // A missing raw map stays null rather than becoming a truncation marker.
        if (raw == null) return null
        val encoded = gson.toJson(raw)
        val bytes = encoded.toByteArray(Charsets.UTF_8).size
        // Compared in UTF-8 bytes, so non-ASCII text counts several bytes per character; for
        // example an encoding of 10922 bytes keeps raw unchanged, while 10923 bytes yields the
        // marker with __originalBytes = 10923.
        return if (bytes <= RAW_MAX_BYTES) raw else mapOf(
            "__truncated" to true,
            "__originalBytes" to bytes,
        )
    }

    companion object {
        /**
         * Char limits count UTF-16 units through truncateChars, while the *_BYTES limits go
         * through truncateUtf8Bytes.
         */
        const val RAW_MAX_BYTES = 10922
        const val APP_VERSION_NAME_MAX_CHARS = 32
        const val ANDROID_RELEASE_MAX_CHARS = 16
        const val HARDWARE_FIELD_MAX_CHARS = 64
        const val BUILD_FINGERPRINT_MAX_BYTES = 256
        const val ABI_LIST_MAX_BYTES = 128
        const val LOCALE_MAX_CHARS = 32
        const val TIMEZONE_MAX_CHARS = 64
        const val INSTALL_SOURCE_MAX_BYTES = 128
    }
}

/** 字符级截断——BMP 之外的代理对按 UTF-16 单位计数。 */
private fun String.truncateChars(maxChars: Int): String =
    if (length > maxChars) take(maxChars) else this

/** [NetworkQuery] → `networkType` 取值，未知状态保守映射到 `unknown` / `none`。 */
fun classifyNetworkType(query: NetworkQuery): String = when (query) {
    // No connection gives none, while an unreadable state gives unknown.
    NetworkQuery.Offline -> "none"
    NetworkQuery.Unavailable -> "unknown"
    is NetworkQuery.Connected -> when {
        // Checks run in priority order: a connection reporting both ethernet and wifi is labelled
        // ethernet, wifi wins over cellular, and no known transport falls back to unknown.
        query.transports.hasEthernet -> "ethernet"
        query.transports.hasWifi -> "wifi"
        query.transports.hasCellular -> "cellular"
        else -> "unknown"
    }
}
