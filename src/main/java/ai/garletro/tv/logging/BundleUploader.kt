/*
 * Builds and uploads a redacted log bundle. It dumps the process log to a raw temp file, copies it
 * line by line through LogRedaction into a second file while hashing the written bytes, registers
 * the size and SHA-256 with createBundle, PUTs the file to the returned uploadUrl with the
 * returned headers, and confirms with completeBundle. Outcomes come back as BundleResult rather
 * than thrown: an unknown reason or a missing token fails before any file exists, an unavailable
 * dump gives Skipped, and HTTP or IO errors become Failed.
 */
package ai.garletro.tv.logging

import ai.garletro.tv.auth.toLowerHex
import java.io.File
import java.io.IOException
import java.security.DigestOutputStream
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 采集命令的日志包：转储 logcat、逐行脱敏，向服务端登记（字节数与 SHA-256），
 * 把字节上传到登记返回的 uploadUrl（带其 headers），最后确认完成。
 */
class BundleUploader(
    private val api: TvLogApi,
    private val httpClient: OkHttpClient,
    private val processLogDump: ProcessLogDump,
    private val tempDir: File,
    private val tokenProvider: suspend () -> String?,
) {
    suspend fun upload(sessionId: String, reason: String, requestId: String): BundleResult {
        if (reason !in VALID_BUNDLE_REASONS) return BundleResult.Failed("不支持的 bundle reason: $reason")
        val token = tokenProvider() ?: return BundleResult.Failed("拿不到 token")
        // The nanoTime suffix makes a name clash between calls unlikely, and the .log file shares
        // the raw file's base name, for example tv-log-bundle-123.raw beside
        // tv-log-bundle-123.log.
        val dumpFile = File(tempDir, "tv-log-bundle-${System.nanoTime()}.raw")
        val bundleFile = File(tempDir, dumpFile.nameWithoutExtension + ".log")
        try {
            // logcat 不可用时没有可上传的内容，命令就此结案。
            if (processLogDump.dumpTo(dumpFile) == DumpResult.Unavailable) return BundleResult.Skipped
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest sits beneath the writer's buffer, so it hashes exactly the bytes that
            // reach the file, and use closes the stream before length() and digest() are read for
            // the request.
            DigestOutputStream(bundleFile.outputStream(), digest).bufferedWriter().use { out ->
                dumpFile.forEachLine { line -> out.write(LogRedaction.redactLine(line) + "\n") }
            }
            val ticket = api.createBundle(
                token,
                CreateBundleRequest(
                    sessionId = sessionId,
                    reason = reason,
                    expectedBytes = bundleFile.length(),
                    expectedSha256 = digest.digest().toLowerHex(),
                    collectRequestId = if (reason == COLLECT_BUNDLE_REASON) requestId else null,
                ),
            )
            val request = Request.Builder()
                .url(ticket.uploadUrl)
                .apply { ticket.headers.forEach { (name, value) -> header(name, value) } }
                .put(bundleFile.asRequestBody(null))
                .markAsLogInternal()
                .build()
            // A non-2xx response returns Failed before completeBundle, so a failed PUT is not
            // confirmed.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return BundleResult.Failed("bundle 上传失败：HTTP ${response.code}")
            }
            api.completeBundle(token, ticket.bundleToken)
            return BundleResult.Done(ticket.bundleToken)
        } catch (e: TvLogHttpException) {
            return BundleResult.Failed(e.message ?: "bundle 登记失败")
        } catch (e: IOException) {
            return BundleResult.Failed(e.message ?: "bundle 上传失败")
        } finally {
            // The finally block also runs on the early Skipped and Failed returns, so neither temp
            // file outlives the call.
            dumpFile.delete()
            bundleFile.delete()
        }
    }
}
