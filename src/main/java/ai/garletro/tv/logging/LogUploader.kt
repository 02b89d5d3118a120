/*
 * Takes the first segment from a persistent log store and writes its events into a gzip-compressed
 * JSON batch. The batch is capped by event count, compressed size and plaintext size. It is
 * posted, and each event is then acknowledged or dead-lettered according to the server's receipt.
 * uploadOnce is the only public method, and a non-waiting lock makes overlapping calls return
 * Busy. Failures go through handleFailure, which may bind the session or fetch a token once before
 * deferring to resolveAfterRetry. Backoff comes from a failure counter that every settled outcome
 * resets to zero.
 */
package ai.garletro.tv.logging

import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex

/**
 * 从持久化队列中选出一批事件，压缩后投递，并按服务端回执处置每一条事件。
 */
class LogUploader(
    private val store: LogStore,
    private val api: TvLogApi,
    private val tokenProvider: suspend () -> String?,
    private val tempDir: File,
    private val maxBatchEvents: Int = 500,
    private val maxCompressedBytes: Int = 200 * 1024,
    private val maxPlaintextBytes: Long = 800L * 1024,
    private val droppedCountsProvider: (String) -> Map<String, Int> = { emptyMap() },
    private val random: Random = Random.Default,
    private val onInternalError: (Throwable) -> Unit = {},
) {
    // Taken with tryLock only, so a second caller never queues behind a running upload.
    private val mutex = Mutex()
    private val gson = Gson()
    // Exponent source for retryOutcome's backoff; it is reset by deadLetterWhole and by a settled
    // applyResult, and left unchanged by 429 replies.
    private val consecutiveNetworkFailures = AtomicInteger(0)

    init {
        // With zero, the selection loop would stop before adding any event, leaving nothing to
        // send or acknowledge.
        require(maxBatchEvents > 0) { "maxBatchEvents 必须为正数，实际 $maxBatchEvents" }
    }

    // 上传器自身异常不参与事件处置：它吞下后统一按网络退避处理，绝不丢失队列。
    // 但 CancellationException 是协程取消信号，绝不能吞，否则取消会被误判成内部错误。
    suspend fun uploadOnce(): UploadOutcome {
        if (!mutex.tryLock()) return UploadOutcome.Busy
        try {
            return uploadLocked()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // Wrapped so a throwing callback cannot escape the catch block and skip the backoff
            // result.
            runCatching { onInternalError(error) }
            return retryOutcome(
                TvLogHttpError.Retryable(null, error.message ?: "上传器内部异常")
            )
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun uploadLocked(): UploadOutcome {
        // Each call handles only the first segment; later segments wait for later calls.
        val segment = store.segments().firstOrNull() ?: return UploadOutcome.Idle
        val pending = store.readEvents(segment)
        if (pending.isEmpty()) return UploadOutcome.Idle

        // sessionId 不是 UUID 时，整段已读事件直接死信。
        if (!isValidSessionId(segment.session.sessionId)) {
            runCatching {
                onInternalError(IllegalStateException("sessionId 不是 UUID：${segment.session.sessionId}"))
            }
            // Dead-letters every event read from the segment, not just one batch-sized slice.
            return deadLetterWhole(segment, pending)
        }

        // Deleted in the finally block whether writing, sending or applying the result succeeds or
        // throws.
        val tempFile = File(tempDir, "tv-log-batch-${System.nanoTime()}.gz")
        try {
            val batch = writeBatch(segment.session, pending, tempFile)
            return sendBatch(segment, batch)
        } finally {
            tempFile.delete()
        }
    }

    private fun writeBatch(
        session: SessionBinding,
        pending: List<LogEvent>,
        tempFile: File,
    ): SelectedBatch {
        val selected = ArrayList<LogEvent>()
        FileOutputStream(tempFile).use { fileOutput ->
            val compressedCounter = CountingOutputStream(fileOutput)
            // The counter below gzip sees compressed bytes and the one above sees plaintext;
            // syncFlush lets jsonWriter.flush push compressed output through so compressedCounter
            // is current after each event.
            GZIPOutputStream(compressedCounter, true).use { zipOutput ->
                val plaintextCounter = CountingOutputStream(zipOutput)
                JsonWriter(OutputStreamWriter(plaintextCounter, Charsets.UTF_8)).use { jsonWriter ->
                    jsonWriter.beginObject()
                    jsonWriter.name("sessionId").value(session.sessionId)
                    jsonWriter.name("schemaVersion").value(session.schemaVersion)
                    session.fingerprint?.let { jsonWriter.name("fingerprint").value(it) }
                    writeDroppedCounts(jsonWriter, session.sessionId)
                    jsonWriter.name("events").beginArray()

                    // Limits are checked after an event is written, so the event crossing a byte
                    // cap is included and at least one event is always selected; e.g. 1200 pending
                    // with maxBatchEvents 500 selects the first 500 at most.
                    for (event in pending) {
                        if (selected.size >= maxBatchEvents) break
                        gson.toJson(event, LogEvent::class.java, jsonWriter)
                        selected.add(event)
                        jsonWriter.flush()
                        if (
                            compressedCounter.count >= maxCompressedBytes ||
                            plaintextCounter.count >= maxPlaintextBytes
                        ) {
                            break
                        }
                    }

                    jsonWriter.endArray()
                    jsonWriter.endObject()
                }
            }
        }
        // Read only after all streams have closed, so the gzip trailer is in the file.
        val payload = tempFile.readBytes()
        return SelectedBatch(selected, payload)
    }

    private fun writeDroppedCounts(writer: JsonWriter, sessionId: String) {
        val counts = droppedCountsProvider(sessionId)
        // The droppedCounts field is omitted entirely when the provider reports nothing.
        if (counts.isEmpty()) return
        writer.name("droppedCounts").beginObject()
        for ((tag, count) in counts) {
            writer.name(tag).value(count)
        }
        writer.endObject()
    }

    private suspend fun sendBatch(segment: LogStore.Segment, batch: SelectedBatch): UploadOutcome {
        val session = segment.session
        // Anonymous segments post without a bearer, while device segments back off if no token is
        // available yet.
        val token = if (session.anonymous) {
            null
        } else {
            tokenProvider() ?: return retryOutcome(
                TvLogHttpError.Retryable(null, "设备段暂时拿不到 token")
            )
        }

        val result = try {
            api.postEvents(token, session.fingerprint, batch.gzipBytes)
        } catch (thrown: TvLogHttpException) {
            // Only TvLogHttpException is mapped here; any other throwable reaches uploadOnce's
            // catch and becomes a retry.
            return handleFailure(segment, batch, token, thrown.error)
        }
        return applyResult(segment, batch, result)
    }

    // Status 403 triggers a session bind, other permanent errors dead-letter the whole batch, and
    // 401 on a non-anonymous segment gets one more attempt with a newly requested token.
    private suspend fun handleFailure(
        segment: LogStore.Segment,
        batch: SelectedBatch,
        bearer: String?,
        error: TvLogHttpError,
    ): UploadOutcome =
        when (error) {
            is TvLogHttpError.Permanent -> if (error.status == HTTP_SESSION_MISSING) {
                bindAndRetry(segment, batch, bearer)
            } else {
                deadLetterWhole(segment, batch.events)
            }

            TvLogHttpError.Unauthorized -> if (!segment.session.anonymous) {
                retryWithRefreshedToken(segment, batch)
            } else {
                retryOutcome(TvLogHttpError.Retryable(HTTP_UNAUTHORIZED, "匿名批次被拒"))
            }

            is TvLogHttpError.Retryable -> retryOutcome(error)
        }

    // Binds the session, then reposts the same compressed bytes once with the same bearer; any
    // failure in either step goes to resolveAfterRetry, which never retries again.
    private suspend fun bindAndRetry(
        segment: LogStore.Segment,
        batch: SelectedBatch,
        bearer: String?,
    ): UploadOutcome {
        val session = segment.session
        try {
            api.bindSession(
                bearer,
                BindSessionRequest(
                    sessionId = session.sessionId,
                    schemaVersion = session.schemaVersion,
                    appVersionCode = session.appVersionCode,
                    startedAt = session.startedAt,
                    fingerprint = session.fingerprint,
                ),
            )
        } catch (thrown: TvLogHttpException) {
            return resolveAfterRetry(segment, batch, thrown.error)
        }

        val result = try {
            api.postEvents(bearer, session.fingerprint, batch.gzipBytes)
        } catch (thrown: TvLogHttpException) {
            return resolveAfterRetry(segment, batch, thrown.error)
        }
        return applyResult(segment, batch, result)
    }

    @Suppress("SwallowedException")
    private suspend fun retryWithRefreshedToken(
        segment: LogStore.Segment,
        batch: SelectedBatch,
    ): UploadOutcome {
        // The provider is asked again, and a null result backs off instead of posting.
        val refreshed = tokenProvider()
            ?: return retryOutcome(TvLogHttpError.Retryable(null, "刷新后仍拿不到 token"))
        val result = try {
            api.postEvents(refreshed, segment.session.fingerprint, batch.gzipBytes)
        } catch (thrown: TvLogHttpException) {
            return resolveAfterRetry(segment, batch, thrown.error)
        }
        return applyResult(segment, batch, result)
    }

    // bind 或补传后仍失败：403 按瞬时处理不毒丸，其它永久错误整批死信，其余退避重试。
    private fun resolveAfterRetry(
        segment: LogStore.Segment,
        batch: SelectedBatch,
        error: TvLogHttpError,
    ): UploadOutcome =
        when (error) {
            is TvLogHttpError.Permanent -> if (error.status == HTTP_SESSION_MISSING) {
                retryOutcome(TvLogHttpError.Retryable(error.status, "绑定后仍报会话不存在"))
            } else {
                deadLetterWhole(segment, batch.events)
            }

            // A second identity rejection backs off rather than requesting yet another token.
            TvLogHttpError.Unauthorized -> retryOutcome(TvLogHttpError.Retryable(HTTP_UNAUTHORIZED, "身份被拒"))
            is TvLogHttpError.Retryable -> retryOutcome(error)
        }

    // 把这批事件整体写入死信后从队列移除。
    private fun deadLetterWhole(segment: LogStore.Segment, events: List<LogEvent>): UploadOutcome {
        store.deadLetter(segment.session.sessionId, events)
        // Acknowledges through the last event's seq, so events [5, 6, 7] acknowledge up to 7.
        store.ack(segment, events.last().seq)
        consecutiveNetworkFailures.set(0)
        return UploadOutcome.Done(sent = 0, deadLettered = events.size)
    }

    private fun applyResult(
        segment: LogStore.Segment,
        batch: SelectedBatch,
        result: IngestResult,
    ): UploadOutcome {
        // An empty receipt counts as a failure so the batch is resent after backoff.
        if (result.accepted.isEmpty() && result.rejected.isEmpty()) {
            return retryOutcome(TvLogHttpError.Retryable(null, "服务端未处理任何事件"))
        }

        val permanentlyRejected = result.rejected
            .filter { it.permanent }
            .mapTo(HashSet()) { rejected -> rejected.seq }
        // A sequence number is settled if it was accepted or permanently rejected; non-permanent
        // rejections stay pending.
        val settled = HashSet<Long>(result.accepted.size + permanentlyRejected.size)
        settled.addAll(result.accepted)
        settled.addAll(permanentlyRejected)

        var highestSettledSeq: Long? = null
        val deadLetterEvents = ArrayList<LogEvent>()
        // Walks the batch in send order and stops at the first unsettled event, so only a
        // contiguous prefix is acknowledged. With seqs 10–13, accepted {10, 12, 13} and 11
        // permanently rejected, the acknowledgement reaches 13 and 11 is dead-lettered. With
        // accepted {10, 12} only, the acknowledgement stops at 10 and 11–13 are resent.
        for (event in batch.events) {
            if (!settled.contains(event.seq)) break
            highestSettledSeq = event.seq
            if (permanentlyRejected.contains(event.seq)) deadLetterEvents.add(event)
        }

        // With the batch's first event unsettled nothing is acknowledged, so this backs off like a
        // reply that settles nothing instead of reporting the batch done.
        if (highestSettledSeq == null) {
            return retryOutcome(TvLogHttpError.Retryable(null, "服务端未处理批首事件"))
        }
        if (deadLetterEvents.isNotEmpty()) {
            store.deadLetter(segment.session.sessionId, deadLetterEvents)
        }
        store.ack(segment, highestSettledSeq)
        consecutiveNetworkFailures.set(0)
        // sent reports result.accepted.size, which can include seqs beyond the acknowledged
        // prefix.
        return UploadOutcome.Done(
            sent = result.accepted.size,
            deadLettered = deadLetterEvents.size,
        )
    }

    private fun retryOutcome(error: TvLogHttpError): UploadOutcome.Retry {
        // 429 使用固定退避加抖动，且不计入连续失败次数。
        val fixedDelay = (error as? TvLogHttpError.Retryable)?.status == 429
        if (fixedDelay) {
            // A 429 gives 60,000 ms plus 0 to 4,999 ms of jitter.
            val delayMillis = FIXED_429_BACKOFF_MS + random.nextLong(JITTER_MS)
            return UploadOutcome.Retry(delayMillis)
        }

        // Uses the count before incrementing, so the first failure waits 2,000 ms, the second
        // 4,000 ms, and so on up to 256,000 ms at count 7; count 8 and above gives 512,000 ms,
        // which is capped at 300,000 ms.
        val failures = consecutiveNetworkFailures.getAndIncrement()
        val shifted = failures.coerceAtMost(MAX_BACKOFF_SHIFT)
        val delayMillis = (BASE_BACKOFF_MS shl shifted).coerceAtMost(MAX_BACKOFF_MS)
        return UploadOutcome.Retry(delayMillis)
    }

    // Keeps the selected events alongside the exact bytes sent, so acknowledgements and dead
    // letters refer to what the server received.
    private class SelectedBatch(
        val events: List<LogEvent>,
        val gzipBytes: ByteArray,
    )

    private companion object {
        const val BASE_BACKOFF_MS = 2_000L
        const val MAX_BACKOFF_MS = 5 * 60 * 1_000L
        /**
         * Bounds the shift so the left shift of 2,000 stays far from Long overflow however many
         * failures accumulate.
         */
        const val MAX_BACKOFF_SHIFT = 8
        const val FIXED_429_BACKOFF_MS = 60 * 1_000L
        const val JITTER_MS = 5_000L
        /**
         * A permanent 403 is read as the session being unknown to the server, which prompts a bind
         * instead of dead-lettering.
         */
        const val HTTP_SESSION_MISSING = 403
        const val HTTP_UNAUTHORIZED = 401
    }
}
