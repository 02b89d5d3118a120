package ai.garletro.tv.data.update

import ai.garletro.tv.logging.TvLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches the update manifest and downloads, verifies, and stages an APK for
 * installation.
 */
class AppUpdateRepository(
    private val client: OkHttpClient,
    /** Directory the downloaded APKs are staged in. */
    private val updatesDir: File,
    private val manifestUrl: String,
    /** Reports the free space available for a download. */
    private val usableSpaceProvider: () -> Long,
    // Optional diagnostic logger.
    private val logger: TvLogger? = null,
) {

    /**
     * Fetches and parses the manifest. Returns null on a network error or a non-2xx
     * response rather than throwing.
     */
    suspend fun fetchManifest(): AppUpdateManifest? = withContext(Dispatchers.IO) {
        // runCatching also captures CancellationException here, so a cancelled check returns null
        // instead of propagating.
        runCatching {
            val request = Request.Builder().url(manifestUrl).build()
            executeCancellable(request).use { response ->
                if (!response.isSuccessful) return@use null
                // A missing body or a parser returning null also yields null, which is logged as a
                // successful check with a null versionCode.
                response.body?.string()?.let(::parseUpdateManifest)
            }
        }
            .onFailure { e ->
                logger?.log(2, "update", "update.manifest_check_failed",
                    errorCode = e.javaClass.simpleName)
            }
            .onSuccess { manifest ->
                logger?.log(1, "update", "update.manifest_checked",
                    attrs = mapOf("versionCode" to manifest?.versionCode))
            }
            .getOrNull()
    }

    /**
     * Downloads [manifest]'s primary URL, falling back to the secondary URL if that
     * attempt fails.
     *
     * Cancelling the enclosing coroutine both stops the in-flight transfer and deletes the
     * .tmp file, keeping the previously staged .apk usable.
     */
    suspend fun download(
        manifest: AppUpdateManifest,
        onProgress: (Long) -> Unit = {},
    ): Result<File> = withContext(Dispatchers.IO) {
        // Uses <=, so free space must be strictly larger than the APK; exactly sizeBytes free is
        // rejected.
        if (usableSpaceProvider() <= manifest.sizeBytes) {
            logger?.log(TvLogger.LEVEL_ERROR, "update", "update.download_failed",
                attrs = mapOf("reason" to "insufficient_space", "sizeBytes" to manifest.sizeBytes))
            return@withContext Result.failure(
                InsufficientSpaceException(required = manifest.sizeBytes, available = usableSpaceProvider()),
            )
        }
        updatesDir.mkdirs()
        val targetFile = fileFor(manifest.versionCode)

        logger?.log(1, "update", "update.download_started",
            attrs = mapOf("versionCode" to manifest.versionCode, "sizeBytes" to manifest.sizeBytes))
        // The primary and secondary attempts share the same temp and target paths, which works
        // because each attempt deletes its temp file in its finally block.
        runCatching { downloadFrom(manifest.downloadUrl, manifest, targetFile, onProgress) }
            .recoverCatching { primaryFailure ->
                if (manifest.downloadUrlSecondary.isNullOrBlank()) throw primaryFailure
                downloadFrom(manifest.downloadUrlSecondary, manifest, targetFile, onProgress)
            }
            .onSuccess {
                logger?.log(1, "update", "update.download_finished",
                    attrs = mapOf("versionCode" to manifest.versionCode))
            }
            .onFailure { e ->
                if (e is CancellationException) throw e
                logger?.log(TvLogger.LEVEL_ERROR, "update", "update.download_failed",
                    errorCode = e.javaClass.simpleName)
            }
            .map { targetFile }
    }

    /** Transfers [url] into a temp file, then verifies size and SHA-256 before promoting
     *  it to [target]. On any failure the temp file is removed so the next attempt
     *  starts clean. */
    private suspend fun downloadFrom(
        url: String,
        manifest: AppUpdateManifest,
        target: File,
        onProgress: (Long) -> Unit,
    ) {
        val tempFile = tempFileFor(manifest.versionCode)
        try {
            val request = Request.Builder().url(url).build()
            executeCancellable(request).use { response ->
                check(response.isSuccessful) { "HTTP ${response.code} from $url" }
                val body = response.body ?: error("Empty body from $url")
                val digest = MessageDigest.getInstance("SHA-256")
                var totalBytes = 0L
                FileOutputStream(tempFile).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        while (true) {
                            // Checked once per buffer, so cancellation is noticed within one
                            // 8192-byte read rather than only when the stream ends.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            totalBytes += read
                            // Stop as soon as the body overruns the declared size; the
                            // equality check after the copy loop covers the undershoot case.
                            check(totalBytes <= manifest.sizeBytes) {
                                "Download exceeded the declared ${manifest.sizeBytes} bytes"
                            }
                            out.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            onProgress(totalBytes)
                        }
                    }
                }
                // Catches a body that ended early, e.g. 900 bytes received for a declared 1000;
                // the in-loop check already rejected anything over 1000.
                check(totalBytes == manifest.sizeBytes) {
                    "Downloaded size $totalBytes doesn't match the declared ${manifest.sizeBytes}"
                }
                // Lowercase hex, two characters per byte, so a 32-byte digest becomes a
                // 64-character string; the comparison is case-sensitive against manifest.sha256.
                val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                check(actualSha256 == manifest.sha256) {
                    "SHA-256 mismatch: expected ${manifest.sha256}, got $actualSha256"
                }
            }
            // Renaming only after the size and hash checks pass means target never holds an
            // unverified file; on failure the rename returns false and the check throws rather
            // than leaving a partial APK under the final name.
            check(tempFile.renameTo(target)) {
                "Failed to rename downloaded file: ${tempFile.name} -> ${target.name}"
            }
        } finally {
            // Runs on success too: after a successful rename tempFile no longer exists, so this
            // delete is a no-op; on any exception or cancellation it removes the partial .tmp.
            tempFile.delete()
        }
    }

    /** Runs [request] asynchronously, cancelling the OkHttp call if the coroutine is cancelled. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun executeCancellable(request: Request): Response =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Registered before enqueue so a cancellation that arrives while the call is in flight
            // cancels the OkHttp request, which then reports onFailure.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The caller owns the response and must close it; both callers wrap it in use.
                    // One that arrives as the coroutine is cancelled reaches no caller, so it is
                    // closed here.
                    continuation.resume(response) { response.close() }
                }
            })
        }

    /**
     * Deletes every file in [updatesDir] except the staged APK for [keepVersionCode];
     * with a null [keepVersionCode] everything is deleted.
     */
    fun cleanStaleDownloads(keepVersionCode: Int?) {
        // With a null keepVersionCode, keepSlug is null and no filename equals it, so every file,
        // including .tmp files, is deleted.
        val keepSlug = keepVersionCode?.let { fileFor(it).name }
        // listFiles returns null when updatesDir is missing or unreadable; that case deletes
        // nothing.
        updatesDir.listFiles()?.forEach { file ->
            if (file.name != keepSlug) file.delete()
        }
    }

    private fun fileFor(versionCode: Int): File =
        File(updatesDir, "$APK_FILE_PREFIX$versionCode$APK_FILE_SUFFIX")

    /**
     * The temp name is the APK name plus .tmp, e.g. magibox-tv-42.apk.tmp, so it never matches the
     * pattern listDownloadedForTest accepts.
     */
    private fun tempFileFor(versionCode: Int): File =
        File(updatesDir, "$APK_FILE_PREFIX$versionCode$APK_FILE_SUFFIX$TEMP_FILE_SUFFIX")

    /** Test-only seam: write [bytes] to what [fileFor] would name for [versionCode], as if a
     *  previous download had already staged it, without touching OkHttp. */
    internal fun writeForTest(versionCode: Int, bytes: ByteArray) {
        updatesDir.mkdirs()
        fileFor(versionCode).writeBytes(bytes)
    }

    /** Test-only: the versionCodes currently staged in [updatesDir], parsed back out of the
     *  filename convention rather than by listing raw filenames. */
    internal fun listDownloadedForTest(): List<Int> =
        (updatesDir.listFiles() ?: emptyArray()).mapNotNull { file ->
            Regex("""$APK_FILE_PREFIX(\d+)\.apk""")
                .matchEntire(file.name)
                ?.groupValues
                ?.get(1)
                ?.toInt()
        }.sorted()

    private companion object {
        const val APK_FILE_PREFIX = "magibox-tv-"
        const val APK_FILE_SUFFIX = ".apk"
        const val TEMP_FILE_SUFFIX = ".tmp"
        const val DOWNLOAD_BUFFER_BYTES = 8192
    }
}
