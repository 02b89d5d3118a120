package ai.garletro.tv.logging

/** Retrofit 응답 오류를 업로더 분기용으로 분류한다. */
sealed class TvLogHttpError {
  /** 인증 실패 — bearer 만료/무효. */
  object Unauthorized : TvLogHttpError()

  /** 재시도할 수 있는 오류. 상태 코드가 없을 수도 있다. */
  data class Retryable(
    val status: Int?,
    val message: String,
  ) : TvLogHttpError()

  /** 재시도해도 실패하는 오류. */
  data class Permanent(
    val status: Int,
    val message: String,
  ) : TvLogHttpError()
}
