/*
 * Keeps downloaded course PDFs in a cache directory and drops them once their package's expiry day
 * has passed in Asia/Shanghai time. rememberExpiry links courses to a package and stores its
 * expiry string; until it has been called for a course, that course is never treated as expired.
 * getOrDownload runs on the IO dispatcher: it removes other copies of the course, then either
 * returns a non-empty cached file or streams the response to a temp file and renames it into
 * place, returning failures inside the Result. evictExpired, clearPackage and clearAll delete
 * files, and evictExpired and clearAll also reset the in-memory maps.
 */
package ai.garletro.tv.data.course

import ai.garletro.tv.logging.TvLogger
import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class CourseFileCache(
    private val cacheDir: File,
    private val client: OkHttpClient,
    private val logger: TvLogger? = null,
) {

    /**
     * Expiry strings are compared as text against businessToday's yyyy-MM-dd output, so they order
     * correctly only in that same format; a package with no entry never expires.
     */
    private val expiryByPackage = mutableMapOf<Int, String>()
    private val packageIdByCourse = mutableMapOf<Int, Int>()

    constructor(context: Context, client: OkHttpClient, logger: TvLogger? = null) :
        this(File(context.cacheDir, "course-pdf"), client, logger)

    fun rememberExpiry(packageId: Int, expiresAt: String?, courseIds: Collection<Int>) {
        courseIds.forEach { packageIdByCourse[it] = packageId }
        if (expiresAt == null) expiryByPackage.remove(packageId) else expiryByPackage[packageId] = expiresAt
    }

    private fun businessToday(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
        }
        return formatter.format(Date())
    }

    fun isExpired(packageId: Int): Boolean = isPackageExpired(businessToday(), expiryByPackage[packageId])

    private fun isCourseExpired(courseId: Int): Boolean =
        packageIdByCourse[courseId]?.let { packageId -> isExpired(packageId) } ?: false

    fun clearPackage(packageId: Int) {
        // Only files are deleted here; the course-to-package links stay until evictExpired removes
        // them.
        packageIdByCourse.filterValues { it == packageId }.keys.forEach(::clearCourse)
        logger?.log(1, "course", "course.package_evicted", attrs = mapOf("packageId" to packageId))
    }

    fun evictExpired() {
        val today = businessToday()
        expiryByPackage
            .filterValues { isPackageExpired(today, it) }
            .keys
            .toList()
            .forEach { packageId ->
                clearPackage(packageId)
                expiryByPackage.remove(packageId)
                // Drops every course mapped to this package, so later getOrDownload calls treat
                // those courses as unexpired and cache them again.
                packageIdByCourse.values.removeAll { it == packageId }
            }
    }

    suspend fun getOrDownload(courseId: Int, url: String): Result<File> = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        runCatching {
            cacheDir.mkdirs()
            // Naming by URL identity means a new query string on the same path reuses the file,
            // while a different host or path gets a new one.
            val target = File(cacheDir, "$courseId-${pdfContentIdentity(url)}.pdf")
            // Drop cached copies of this course that belong to a different URL
            cacheDir.listFiles { file ->
                file.name.startsWith("$courseId-") && file.extension == "pdf" && file != target
            }?.forEach(File::delete)
            File(cacheDir, "$courseId.pdf").delete()
            // An expired course's file is deleted and then downloaded again rather than returned.
            if (isCourseExpired(courseId)) {
                target.delete()
                logger?.log(1, "course", "course.cache_expired", attrs = mapOf("courseId" to courseId))
            } else if (target.exists() && target.length() > 0) {
                logger?.log(1, "course", "course.cache_hit", attrs = mapOf("courseId" to courseId))
                return@runCatching target
            }
            logger?.log(1, "course", "course.download_started", attrs = mapOf("courseId" to courseId))
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.code == 403) throw SignedUrlExpiredException(courseId)
                check(response.code in 200..299) { "Download failed for course $courseId: HTTP ${response.code}" }
                val contentLength = response.header("Content-Length")?.toLongOrNull()
                // Only a declared Content-Length is checked; a header of 300 MiB shows as 300 MB
                // against the 200 MB limit.
                check(contentLength == null || contentLength <= MAX_FILE_BYTES) {
                    "Course $courseId PDF too large (${contentLength?.div(1_048_576)} MB, limit $MAX_FILE_MB MB)"
                }
                // Low space is only logged; the download still proceeds.
                if (isLowDiskSpace(contentLength, cacheDir.usableSpace)) {
                    logger?.log(
                        2,
                        "course",
                        "course.low_disk_space",
                        attrs = mapOf(
                            "courseId" to courseId,
                            "requiredBytes" to contentLength,
                            "availableBytes" to cacheDir.usableSpace,
                        ),
                    )
                }
                val body = response.body ?: error("Empty response body for course $courseId")
                // Download into a temp file so a partial transfer never replaces the cached PDF
                val tmp = File(cacheDir, "${target.name}.tmp")
                val bytes = try {
                    val copied = tmp.outputStream().use { output -> body.byteStream().copyTo(output) }
                    // renameTo returns false instead of throwing, so check turns that into a
                    // failure.
                    check(tmp.renameTo(target)) { "Failed to rename temp file for course $courseId" }
                    copied
                } finally {
                    // After a successful rename tmp no longer exists, so this only removes a
                    // partial file left by a failed copy or rename.
                    tmp.delete()
                }
                // At least 1 ms so the rate never divides by zero; for example 2,097,152 bytes in
                // 1,000 ms gives 2,048 KB/s.
                val elapsed = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                logger?.log(
                    1,
                    "course",
                    "course.download_completed",
                    durationMs = elapsed,
                    attrs = mapOf("courseId" to courseId, "bytes" to bytes, "rateKBps" to bytes * 1_000 / elapsed / 1_024),
                )
                target
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            logger?.log(
                2,
                "course",
                "course.download_failed",
                durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L),
                errorCode = throwable::class.java.simpleName,
                attrs = mapOf("courseId" to courseId),
            )
        }
    }

    /**
     * Matches both the hashed names and the plain courseId.pdf name.
     */
    private fun clearCourse(courseId: Int) {
        cacheDir.listFiles { file -> file.name == "$courseId.pdf" || file.name.startsWith("$courseId-") }
            ?.forEach(File::delete)
    }

    fun clearAll() {
        cacheDir.deleteRecursively()
        expiryByPackage.clear()
        packageIdByCourse.clear()
        logger?.log(1, "course", "course.cache_cleared")
    }

    companion object {
        private const val MAX_FILE_BYTES = 200L * 1024 * 1024
        private const val MAX_FILE_MB = 200
    }
}
