package ai.garletro.tv.data.update

import com.google.gson.JsonParser

/** Expected SHA-256: exactly 64 lowercase hex characters. */
private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")

/** Hard ceiling on a declared APK size: a manifest advertising something larger is rejected. */
internal const val MAX_APK_BYTES: Long = 100L * 1024 * 1024

/** Parses and strictly validates the update manifest. The whole object is dropped to "no valid
 * update available" unless every acting field is present and well-formed, including a
 * well-formed `sha256`. Nullable fields: `releaseNotes` only.
 *
 * @param json raw manifest body
 * @return the typed manifest, or null on any malformation.
 */
internal fun parseUpdateManifest(json: String): AppUpdateManifest? = runCatching {
    // parseString throws on malformed JSON, and runCatching turns that into null.
    val root = JsonParser.parseString(json)
    // runCatching is inline, so each return null leaves parseUpdateManifest itself.
    if (!root.isJsonObject) return null
    val obj = root.asJsonObject
    // asInt throws on non-numeric text; runCatching turns that into null, just like a missing
    // field.
    val versionCode = obj["versionCode"]?.takeIf { it.isJsonPrimitive }?.asInt ?: return null
    if (versionCode <= 0) return null
    val versionName = obj["versionName"]?.takeIf { it.isJsonPrimitive }?.asString
        ?.takeIf { it.isNotBlank() } ?: return null
    // Uppercase hex is accepted and lowercased before the pattern check, so the stored value is
    // always lowercase.
    val sha256 = obj["sha256"]?.takeIf { it.isJsonPrimitive }?.asString
        ?.lowercase()?.takeIf { SHA256_PATTERN.matches(it) } ?: return null
    val sizeBytes = obj["sizeBytes"]?.takeIf { it.isJsonPrimitive }?.asLong ?: return null
    // The size must lie in 1..MAX_APK_BYTES (104857600 bytes); zero, negative or larger values
    // reject the manifest.
    if (sizeBytes <= 0 || sizeBytes > MAX_APK_BYTES) return null
    val urlArray = obj["urls"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
    // Every declared url must be https — a single malformed entry rejects the whole manifest
    // rather than being silently skipped.
    val urls = urlArray.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }
        .filter { it.startsWith("https://", ignoreCase = true) }
    // A size mismatch means some entry was a non-string or non-https url, so the whole manifest is
    // dropped; an empty array is rejected too.
    if (urls.isEmpty() || urls.size != urlArray.size()) return null
    // Notes are optional. An absent, non-primitive or blank value becomes null and does not reject
    // the manifest.
    val releaseNotes = obj["releaseNotes"]?.takeIf { it.isJsonPrimitive }?.asString
        ?.takeIf { it.isNotBlank() }
    AppUpdateManifest(versionCode, versionName, sha256, sizeBytes, urls, releaseNotes)
}.getOrNull()
