/*
 * Masks secrets in one Logcat line by applying three regex replacements in order: JWT-shaped
 * tokens, then bearer credentials, then key=value or key: value pairs whose key contains a
 * sensitive word.
 */
package ai.garletro.tv.logging

/**
 * Logcat 脱敏。
 *
 * 日志里可能带 token / Authorization 头 / 签名等敏感片段；命中敏感模式的片段替换为 `***`。
 */
internal object LogRedaction {

    val SENSITIVE_KEY_WORDS = listOf("token", "secret", "password", "authorization", "signature", "credential")

    val JWT_PATTERN = Regex("eyJ[\\w-]+\\.[\\w-]+\\.[\\w-]+")
    val BEARER_PATTERN = Regex("(?i)bearer\\s+\\S+")
    /**
     * Case-insensitive and not anchored to whole keys, so accessToken=abc becomes access*** and
     * token: "xyz" becomes ***.
     */
    val SECRET_KV_PATTERN = Regex("(?i)(${SENSITIVE_KEY_WORDS.joinToString("|")})\"?\\s*[=:]\\s*\"?[^\"\\s,}]+")

    /** 脱敏一行 Logcat 文本：命中敏感模式替换为 `***`。返回脱敏后的行。 */
    fun redactLine(line: String): String {
        var out = line
        out = out.replace(JWT_PATTERN, "***")
        out = out.replace(BEARER_PATTERN, "***")
        out = out.replace(SECRET_KV_PATTERN, "***")
        return out
    }
}
