package ai.garletro.tv.logging

/**
 * 업로드 flush 패스의 결과. 다음 예약은 이 값으로 정해진다.
 */
sealed class UploadOutcome {
  /** 이번 패스에서 할 일이 없었다. */
  data object Idle : UploadOutcome()

  /** 다른 flush 가 진행 중이어서 이번 패스를 건너뛰었다. */
  data object Busy : UploadOutcome()

  /**
   * 다시 시도해야 한다. [afterMs]: 다음 시도까지의 지연.
   */
  data class Retry(
    val afterMs: Long,
  ) : UploadOutcome()

  /**
   * flush 가 끝났다. [sent]: 전송한 수, [deadLettered]: dead-letter 로 넘긴 수.
   */
  data class Done(
    val sent: Int,
    val deadLettered: Int,
  ) : UploadOutcome()
}
