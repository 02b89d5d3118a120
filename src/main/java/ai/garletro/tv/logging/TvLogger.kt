package ai.garletro.tv.logging

import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicInteger

/**
 * 안전한 애플리케이션 이벤트 로거다.
 *
 * - 메시지 안의 시크릿을 모두 가린다(redact).
 * - attrs 를 살균(sanitize)하고 크기를 제한한다.
 * - [LogStore]에 추가-할당(append-allocate)한다.
 *
 * 로그 쓰기는 전부 try/catch 로 감싼다 — 로깅 실패는 호출자에게 전파되지 않는다.
 * 실패는 `writeFailures` / 레벨별 `droppedCounts` 로 집계한다.
 *
 * 디스크 여유 공간이 [LOW_SPACE_THRESHOLD_BYTES] 미만이면 레벨 3 미만 로그를 스킵한다.
 * 여유 공간이 다시 늘어나면 정상 수집이 자동 재개된다. 여유 공간은 [SPACE_CHECK_INTERVAL_MS]
 * 간격으로 캐시해 호출마다 조회하지 않도록 한다.
 */
class TvLogger(
  private val store: LogStore,
  private val session: SessionProvider,
  private val clock: () -> Long,
  private val elapsed: () -> Long,
  private val usableSpaceProvider: () -> Long,
  /**
   * 런타임 최소 레벨 게이트 — 이 값 미만 로그는 스킵하고 레벨별 드롭 계수로만 집계한다.
   * 기본값은 전 레벨 허용이다.
   */
  private val minLevel: () -> Int = { 0 },
  /**
   * 이벤트가 스토어에 적재된 뒤 그 레벨로 호출된다. 콜백의 예외는 무시된다.
   */
  private val onAppended: (Int) -> Unit = {},
) {
  private val gson = Gson()

  private val writeFailures = AtomicInteger(0)
  private val droppedByLevel: Map<String, AtomicInteger> =
    LOG_LEVEL_NAMES.values.associateWith { AtomicInteger(0) }
  private var cachedLowSpace = false
  private var lastSpaceCheckElapsed: Long? = null
  private val spaceCheckLock = Any()

  /** 안전한 구조화 이벤트를 한 건 기록한다. */
  fun log(
    level: Int,
    category: String,
    event: String,
    message: String? = null,
    durationMs: Long? = null,
    errorCode: String? = null,
    attrs: Map<String, Any?>? = null,
  ) {
    try {
      // The minLevel gate is checked first; while space is low, only levels below 3 are dropped,
      // so level 3 and above are still stored.
      if (level < minLevel() || (isLowSpace() && level < LEVEL_ERROR)) {
        recordDropped(level)
        return
      }
      // The seq is a placeholder 0 here; the store assigns the real value inside appendAllocated.
      val candidate =
        LogEvent(
          seq = 0L,
          occurredAt = formatLogTimestamp(clock()),
          elapsedRealtimeMs = elapsed(),
          level = level,
          category = category,
          event = event,
          message = redactMessage(message),
          durationMs = durationMs,
          errorCode = errorCode,
          attrs = attrs?.let { sanitizeAttrs(it) },
        )
      // An invalid event counts as dropped, not as a write failure.
      if (candidate.validate() != null) {
        recordDropped(level)
        return
      }
      // Building and validating happen outside the store call, so the allocation closure only
      // copies in the slot's seq.
      store.appendAllocated(session) { slot -> candidate.copy(seq = slot.seq) }
      // 적재가 실제로 일어난 경우에만 알린다. 콜백 실패는 무시한다.
      runCatching { onAppended(level) }
    } catch (t: Throwable) {
      // Any throwable, including from minLevel, clock or the store, is counted here and never
      // reaches the caller.
      writeFailures.incrementAndGet()
    }
  }

  /** 레벨별 누적 드롭 계수(변경 불가 스냅샷). */
  fun droppedCounts(): Map<String, Int> = droppedByLevel.mapValues { (_, c) -> c.get() }

  /**
   * 로거 자체의 내부 상태(쓰기 실패 수, 레벨별 드롭 계수)를 반환한다.
   */
  fun selfcheckSnapshot(): Map<String, Any> =
    mapOf("writeFailures" to writeFailures.get(), "droppedCounts" to droppedCounts())

  private fun recordDropped(level: Int) {
    // Levels without a name are silently not counted, so droppedCounts only covers known levels.
    val name = LOG_LEVEL_NAMES[level] ?: return
    droppedByLevel.getValue(name).incrementAndGet()
  }

  // 여유 공간은 [SPACE_CHECK_INTERVAL_MS] 간격으로만 조회하고, 그 사이에는 캐시된 값을 쓴다.
  // 캐시 상태는 [spaceCheckLock]으로 동기화한다.
  private fun isLowSpace(): Boolean =
    synchronized(spaceCheckLock) {
      val nowElapsed = elapsed()
      val last = lastSpaceCheckElapsed
      // The first call always queries, because last starts as null. With a 60,000 ms interval, a
      // call at elapsed 30,000 after a check at 0 reuses the cached result.
      if (last == null || nowElapsed - last >= SPACE_CHECK_INTERVAL_MS) {
        cachedLowSpace = usableSpaceProvider() < LOW_SPACE_THRESHOLD_BYTES
        lastSpaceCheckElapsed = nowElapsed
      }
      cachedLowSpace
    }

  private fun redactMessage(message: String?): String? =
    message?.let { LogRedaction.redactLine(it) }

  // The size limit applies to the sanitized JSON, not the input. If 5,000 bytes come out, the
  // attrs are replaced by a marker recording 5000 as the original size.
  private fun sanitizeAttrs(attrs: Map<String, Any?>): Map<String, Any?> {
    val sanitized = sanitizeMap(attrs, depth = 0)
    val json = gson.toJson(sanitized)
    val size = json.utf8Size()
    if (size <= ATTRS_MAX_BYTES) return sanitized
    // attrs 제거와 단일 명시 truncation marker를 사용한다.
    return mapOf(
      "__truncated" to true,
      "__originalBytes" to size,
    )
  }

  private fun sanitizeMap(
    map: Map<*, *>,
    depth: Int,
  ): Map<String, Any?> {
    // 키 개수 상한을 강제하고, 민감한 키의 값은 "***" 로 가린다.
    val capped = LinkedHashMap<String, Any?>()
    // Only the first 64 entries in iteration order are kept; the rest are dropped without any
    // marker.
    for ((k, v) in map.entries.take(ATTRS_MAX_KEYS_PER_LEVEL)) {
      val key = k.toString()
      // Matching is a case-insensitive substring search, so a key such as "userToken" is masked
      // when a sensitive word appears inside it.
      if (isSensitiveKey(key)) {
        capped[key] = "***"
      } else {
        capped[key] = sanitizeValue(v, depth + 1)
      }
    }
    return capped
  }

  // 너무 깊은 맵/리스트는 "[depth-truncated]" 마커로 대체하고, 리스트 길이는 제한한다.
  private fun sanitizeValue(
    value: Any?,
    depth: Int,
  ): Any? =
    when {
      // Depth rises by one per map and per list level, so nesting beyond 8 becomes a marker string
      // instead of being dropped.
      value is Map<*, *> && depth >= ATTRS_MAX_DEPTH -> "[depth-truncated]"
      value is List<*> && depth >= ATTRS_MAX_DEPTH -> "[depth-truncated]"
      value is Map<*, *> -> sanitizeMap(value, depth)
      value is List<*> ->
        value.take(ATTRS_MAX_ARRAY_LENGTH).map { sanitizeValue(it, depth + 1) }
      else -> value
    }

  private fun isSensitiveKey(key: String): Boolean = SENSITIVE_KEY_PATTERN.containsMatchIn(key)

  companion object {
    /** 레벨 3, [LOG_LEVEL_NAMES]의 "error". */
    const val LEVEL_ERROR: Int = 3

    // 100 MiB, which is 104,857,600 bytes.
    private const val LOW_SPACE_THRESHOLD_BYTES: Long = 100L * 1024L * 1024L
    private const val ATTRS_MAX_BYTES: Int = 4 * 1024
    private const val ATTRS_MAX_KEYS_PER_LEVEL: Int = 64
    private const val ATTRS_MAX_DEPTH: Int = 8
    private const val ATTRS_MAX_ARRAY_LENGTH: Int = 64

    // 여유 공간 조회 결과를 캐시하는 간격.
    private const val SPACE_CHECK_INTERVAL_MS: Long = 60_000L

    private val SENSITIVE_KEY_PATTERN: Regex =
      Regex(
        "(?i)(${LogRedaction.SENSITIVE_KEY_WORDS.joinToString("|")})",
      )
  }
}
