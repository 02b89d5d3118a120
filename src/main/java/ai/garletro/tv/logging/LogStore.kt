/*
 * Stores log events on disk as JSON-lines segment files, each opening with one session header
 * line, and guards appends, acks, dead-lettering and recovery with a single lock. Appends reuse
 * the current segment until the session changes or the file reaches the size limit, then start a
 * new segment whose name sorts by creation time. After each append, the oldest segments are
 * deleted while the whole directory is over quota. Readers pair each segment with a watermark from
 * a sibling .ack file and read only events above it. Ack either rewrites that watermark or deletes
 * the segment, and recoverOnStart quarantines segments with bad headers and truncates unparsable
 * tails.
 */
package ai.garletro.tv.logging

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import java.io.File
import java.io.RandomAccessFile
import java.io.StringReader

/**
 * 日志落盘存储。
 *
 * segment 文件 = 一行 SessionBinding（会话头） + 若干行 LogEvent。
 * 不变量：
 * - 一个 segment 文件对应恰好一个会话（会话变化即开新文件），保证“每行日志归属确定”。
 * - 写入/删除/水位修改全部在同一把锁内完成，多线程写入无交错（见 [append]）。
 */
open class LogStore(
    private val dir: File,
    /** 总配额：超过后从最旧的段开始删除。 */
    private val maxTotalBytes: Long = 8 * 1024 * 1024,
    /** 单段大小上限：当前段超过则在**下一次追加前**关闭并开新段。 */
    private val maxSegmentBytes: Long = 512 * 1024,
) {
    /** 一个落盘日志段（segment 文件）。 */
    data class Segment(val file: File, val session: SessionBinding, val ackedSeq: Long?)

    /** 启动对账报告：描述存储层裁剪的段数与隔离的段数。 */
    data class RecoveryReport(val truncatedSegments: Int, val quarantined: Int)

    /**
     * currentFile and currentSession cache the segment being appended to; every delete or
     * quarantine path clears them when they name that file, so the next append opens a fresh
     * segment.
     */
    private val gson = Gson()
    private val lock = Any()
    private var currentFile: File? = null
    private var currentSession: SessionBinding? = null

    /**
     * 在锁内先从 [provider] 分配槽位，再用它构建事件并追加到对应会话的当前段。
     */
    fun appendAllocated(provider: SessionProvider, build: (LogSlot) -> LogEvent) = synchronized(lock) {
        // Allocation and append both run under the lock, so slots are handed out in the same order
        // their lines reach the file, even across threads.
        val slot = provider.nextSlot()
        append(slot.session, build(slot))
    }

    /**
     * The lock is reentrant, so the nested call from appendAllocated, which already holds it, does
     * not block.
     */
    open fun append(session: SessionBinding, event: LogEvent) = synchronized(lock) {
        dir.mkdirs()
        segmentFor(session).appendText(gson.toJson(event) + "\n")
        // The quota runs after the write, so the segment just appended to can itself be deleted if
        // it is the oldest one left.
        enforceTotalQuota()
    }

    /** 全部文件头有效的 segment，附带各自的 ack 水位。 */
    fun segments(): List<Segment> {
        // Segments with unreadable headers are skipped here, not quarantined, and this listing
        // takes no lock.
        return segmentFiles().mapNotNull { file ->
            readHeader(file)?.let { Segment(file, it, readWatermark(file)) }
        }
    }

    /** 某 segment 中 > 水位（无水位则全部）的事件（单次扫描）。 */
    fun readEvents(segment: Segment): List<LogEvent> {
        // With no watermark the cutoff is -1, so seq 0 and up is returned; with ackedSeq 41, only
        // seq 42 onward is returned.
        val after = segment.ackedSeq ?: -1L
        return readAllEvents(segment.file).filter { it.seq > after }
    }

    /**
     * 按成功 ack 落盘。仅当 **segment 全量已上传**（= 文件内最大 seq ≤ [throughSeq]）时删除整段，
     * 其余**一律只写水位、保留原文件**。
     */
    fun ack(segment: Segment, throughSeq: Long) = synchronized(lock) {
        // maxEventSeq throws if a non-final line lacks seq, and returns null when there are no
        // events. For events seq 10 to 20, throughSeq 15 writes watermark 15, while throughSeq 20
        // or more deletes the segment and its .ack file.
        val maxSeq = maxEventSeq(segment.file)
        if (maxSeq == null || throughSeq < maxSeq) {
            writeWatermark(segment.file, throughSeq)
        } else {
            segment.file.delete()
            ackFileFor(segment.file).delete()
            clearCurrentIfMatches(segment.file)
        }
    }

    /** 死信：追加到独立队列并设上限。 */
    fun deadLetter(sessionId: String, events: List<LogEvent>) = synchronized(lock) {
        // This returns from the synchronized lambda only, so an empty batch creates no file.
        if (events.isEmpty()) return@synchronized
        dir.mkdirs()
        val file = File(dir, DEAD_LETTER_NAME)
        file.appendText(events.joinToString("") { gson.toJson(DeadLetterEntry(sessionId, it)) + "\n" })
        enforceDeadLetterQuota(file)
    }

    /** 目录总字节数（含隔离目录与死信），供配额判断。 */
    fun totalBytes(): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * 启动时对账：隔离损坏文件、裁剪半写残行；正常日志**原样保留**。
     * - 文件头无效/为空 → 隔离到 quarantine/ 子目录（不删除）。
     * - 某事件行可解析则接受；首条损坏事件之后的同文件行一律丢弃（追加写下损坏只在尾部 = 半写只截短不跳过）。
     */
    fun recoverOnStart(): RecoveryReport = synchronized(lock) {
        var truncated = 0
        var quarantined = 0
        for (file in segmentFiles()) {
            val validBytes = validPrefixBytes(file)
            if (validBytes == null) {
                quarantine(file)
                quarantined++
                continue
            }
            if (validBytes < file.length()) {
                // The file is cut to exactly the bytes counted by lineBytes, which dropping
                // everything from the first bad line onward.
                RandomAccessFile(file, "rw").use { it.setLength(validBytes) }
                truncated++
            }
        }
        RecoveryReport(truncated, quarantined)
    }

    // ---- 段管理 ----

    private fun segmentFor(session: SessionBinding): File {
        // The segment is reused only if it still exists, was opened for an equal session binding
        // and is under the limit. The size check comes before writing, so a segment can pass
        // maxSegmentBytes by one event.
        val current = currentFile
        if (current != null && current.exists()
            && currentSession == session && current.length() < maxSegmentBytes
        ) {
            return current
        }
        return startSegment(session)
    }

    private fun startSegment(session: SessionBinding): File {
        // The name starts with the wall clock, which, unlike nanoTime, goes on across reboots, padded
        // so that its digits sort as numbers; nanoTime after it keeps names apart within a
        // millisecond. segmentFiles sorts by name, and quota deletion takes the first of that order
        // as the oldest.
        val wallClock = System.currentTimeMillis().toString().padStart(13, '0')
        val file = File(dir, "$SEGMENT_PREFIX$wallClock-${System.nanoTime()}$SEGMENT_SUFFIX")
        file.writeText(gson.toJson(session) + "\n")
        currentFile = file
        currentSession = session
        return file
    }

    private fun clearCurrentIfMatches(file: File) {
        if (currentFile == file) {
            currentFile = null
            currentSession = null
        }
    }

    /**
     * listFiles gives null when the directory is missing, which becomes an empty list.
     */
    private fun segmentFiles(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.startsWith(SEGMENT_PREFIX) && f.name.endsWith(SEGMENT_SUFFIX) }
            ?.sortedBy { it.name }.orEmpty()

    private fun readHeader(file: File): SessionBinding? = runCatching {
        file.useLines { it.firstOrNull() }
    }.getOrNull()?.let { parseHeader(it) }

    private fun parseHeader(line: String?): SessionBinding? = runCatching {
        gson.fromJson(line, RawHeader::class.java)
    }.getOrNull()?.let {
        // Each `return null` exits parseHeader. schemaVersion must be above 0 and appVersionCode
        // at least 0, while fingerprint alone may be null.
        val sessionId = it.sessionId ?: return null
        val schemaVersion = it.schemaVersion?.takeIf { v -> v > 0 } ?: return null
        if ((it.appVersionCode ?: return null) < 0) return null
        val startedAt = it.startedAt ?: return null
        SessionBinding(
            sessionId,
            schemaVersion,
            it.appVersionCode,
            startedAt,
            it.fingerprint,
            it.anonymous ?: return null,
        )
    }

    private fun readAllEvents(file: File): List<LogEvent> {
        // 仅末行（可能半写）解析失败时被忽略；其余行解析失败直接抛出。
        val lines = file.readLines().drop(1).filter { it.isNotBlank() }
        return lines.mapIndexedNotNull { index, line -> parseEvent(line, index == lines.lastIndex) }
    }

    private fun parseEvent(line: String, isTail: Boolean): LogEvent? {
        if (isTail) return runCatching { gson.fromJson(line, LogEvent::class.java) }.getOrNull()
        return gson.fromJson(line, LogEvent::class.java)
    }

    /**
     * Each line waits in pending until the next one arrives, so only the final line is parsed
     * leniently. For lines A, B and C, A and B must carry seq, and C may be broken.
     */
    private fun maxEventSeq(file: File): Long? {
        var max: Long? = null
        var pending: String? = null

        fun consider(seq: Long) {
            val current = max
            if (current == null || seq > current) max = seq
        }

        file.useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.forEach { line ->
                pending?.let { consider(requireSeqOf(it)) }
                pending = line
            }
            pending?.let { seqOf(it)?.let(::consider) }
        }
        return max
    }

    /**
     * 只读取行内的 seq 字段；非末行缺少 seq 视为损坏，直接抛出。
     */
    private fun requireSeqOf(line: String): Long =
        seqOf(line) ?: throw JsonSyntaxException("segment 行缺少 seq 字段：${line.take(80)}")

    private fun seqOf(line: String): Long? = runCatching {
        // Only top-level names are examined. A non-numeric seq or malformed JSON becomes null
        // through runCatching, and when seq repeats the last value wins.
        JsonReader(StringReader(line)).use { reader ->
            reader.beginObject()
            var result: Long? = null
            while (reader.hasNext()) {
                if (reader.nextName() == SEQ_FIELD) result = reader.nextLong() else reader.skipValue()
            }
            reader.endObject()
            result
        }
    }.getOrNull()

    // ---- 水位 ----

    private fun readWatermark(file: File): Long? {
        val ackFile = ackFileFor(file)
        if (!ackFile.exists()) return null
        // Unreadable content counts as no watermark, so every event in the segment is read again.
        return ackFile.readText().trim().toLongOrNull()
    }

    /**
     * nameWithoutExtension drops ".jsonl", so seg-X.jsonl maps to seg-X.ack in the same directory.
     */
    private fun ackFileFor(segmentFile: File): File =
        File(dir, segmentFile.nameWithoutExtension + ".ack")

    private fun writeWatermark(segmentFile: File, throughSeq: Long) {
        val ackFile = ackFileFor(segmentFile)
        val tmp = File(dir, ackFile.name + ".tmp")
        // The value is written to a temp file and then renamed, so a reader sees either the old
        // watermark or the new one, never a partly written file.
        tmp.writeText(throughSeq.toString())
        if (!tmp.renameTo(ackFile)) { // 目标已存在且无法覆盖时先删再改
            ackFile.delete()
            if (!tmp.renameTo(ackFile)) {
                throw IllegalStateException("watermark 重命名失败：${tmp.name} -> ${ackFile.name}")
            }
        }
    }

    // ---- 配额 ----

    private fun enforceTotalQuota() {
        // 总量超限：从最旧的段开始删除（连同水位文件），直到不超或已无段可删。
        while (totalBytes() > maxTotalBytes) {
            // totalBytes also counts quarantine and dead-letter files, which this loop never
            // deletes; if they alone exceed the quota, every segment is removed and the loop then
            // stops.
            val oldest = segmentFiles().firstOrNull() ?: break
            oldest.delete()
            ackFileFor(oldest).delete()
            clearCurrentIfMatches(oldest)
        }
    }

    /** 保留 dead-letter.jsonl 最近 512KB（按行）。 */
    private fun enforceDeadLetterQuota(file: File) {
        if (file.length() <= DEAD_LETTER_MAX_BYTES) return
        val lines = file.readLines()
        var bytes = 0L
        var cutFrom = 0
        // This walks from the newest line back. With line sizes from the end of 300K, 200K and
        // 100K, the sums reach 600K at the third line, so cutFrom keeps only the last two. If the
        // sum never exceeds the limit, cutFrom stays 0.
        for (i in lines.indices.reversed()) {
            bytes += lineBytes(lines[i])
            if (bytes > DEAD_LETTER_MAX_BYTES) {
                cutFrom = i + 1
                break
            }
        }
        file.writeText(lines.subList(cutFrom, lines.size).joinToString("") { it + "\n" })
    }

    // ---- 对账辅助 ----

    /** 返回文件的“前缀有效字节数”；文件头无效 → null（需隔离）。 */
    private fun validPrefixBytes(file: File): Long? {
        val lines = file.readLines()
        // An empty file or a bad first line returns null, which sends the file to quarantine.
        if (lines.isEmpty() || parseHeader(lines[0]) == null) return null
        var bytes = lineBytes(lines[0])
        for (i in 1 until lines.size) {
            if (runCatching { gson.fromJson(lines[i], LogEvent::class.java) }.getOrNull() != null) {
                bytes += lineBytes(lines[i])
            } else {
                break // 首条坏行起整段丢弃（半写行即是此处）
            }
        }
        return bytes
    }

    /** UTF-8 字节数 + 一个换行（与 [File.appendText] 写盘一致），裁剪残行必须用同一口径。 */
    private fun lineBytes(line: String): Long = line.toByteArray(Charsets.UTF_8).size + 1L

    /** 隔离损坏文件：移入 quarantine/，不删除。 */
    private fun quarantine(file: File) {
        val quarantineDir = File(dir, "quarantine").apply { mkdirs() }
        file.renameTo(File(quarantineDir, file.name))
        // The .ack file is deleted even though the segment was moved, so a segment restored from
        // quarantine starts with no watermark.
        ackFileFor(file).delete() // 水位文件不随段保留
        clearCurrentIfMatches(file)
    }

    /**
     * Each dead-letter line is an object holding sessionId plus the full event.
     */
    private data class DeadLetterEntry(val sessionId: String, val event: LogEvent)

    /**
     * `SessionBinding` 的反序列化视图：所有字段都可 null。落盘 JSON 损坏/半写时 Gson 会绕过 Kotlin
     * 的非空与默认值，让 null/缺失字段渗入——在此处为 null 即返回 null，走「损坏隔离」分支。
     */
    private data class RawHeader(
        val sessionId: String?,
        val schemaVersion: Int?,
        val appVersionCode: Int?,
        val startedAt: String?,
        val fingerprint: String?,
        val anonymous: Boolean?,
    )

    private companion object {
        const val SEGMENT_PREFIX = "seg-"
        const val SEGMENT_SUFFIX = ".jsonl"
        const val DEAD_LETTER_NAME = "dead-letter.jsonl"
        const val DEAD_LETTER_MAX_BYTES = 512L * 1024
        /**
         * seqOf matches this name against the raw JSON keys of each event line.
         */
        const val SEQ_FIELD = "seq"
    }
}
