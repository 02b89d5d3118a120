/*
 * Loads the course catalog and single-course details through the device token manager and returns
 * each as a Result. Both loads follow one path: run the authorized request and log the elapsed
 * time on success. On failure they wrap the error as a CourseLoadException with a user-facing
 * message, log an error code, call onSessionEnded when the server reports it, and fail the Result.
 * Cancellation is rethrown rather than captured, so coroutine cancellation still reaches the
 * caller.
 */
package ai.garletro.tv.data.course

import ai.garletro.tv.auth.DeviceTokenManager
import ai.garletro.tv.auth.TvAuthApi
import ai.garletro.tv.auth.TvAuthTransportException
import ai.garletro.tv.auth.isTeachingSessionEnded
import ai.garletro.tv.auth.isTransient
import ai.garletro.tv.auth.tvVisibleMessage
import ai.garletro.tv.logging.TvLogger
import java.util.concurrent.CancellationException

class CourseRepository(
    private val api: TvAuthApi,
    private val tokenManager: DeviceTokenManager,
    private val onSessionEnded: () -> Unit,
    private val logger: TvLogger? = null,
) {
    /**
     * The success log carries the number of packages and the total courses summed across every
     * sub-package; for example, two packages whose sub-packages hold 3, 2 and 4 courses log
     * packageCount 2 and courseCount 9.
     */
    suspend fun loadCatalog(): Result<CourseCatalog> {
        // This is a wall-clock start, so logged durations are clamped at zero in case the system
        // clock moves backwards.
        val startedAt = System.currentTimeMillis()
        return runCatching {
            tokenManager.authorizedRequest { token -> api.listCourses(token) }
        }
            .onSuccess { catalog ->
                logger?.log(
                    level = 1,
                    category = "course",
                    event = "course.catalog_loaded",
                    durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0),
                    attrs = mapOf(
                        "packageCount" to catalog.packages.size,
                        "courseCount" to catalog.packages.sumOf { packageNode ->
                            packageNode.subPackages.sumOf { subPackage ->
                                subPackage.courses.size
                            }
                        },
                    ),
                )
            }
            .recoverCatching { throwable ->
                if (throwable is CancellationException) throw throwable
                val failure = throwable.toCourseLoadException()
                logger?.log(
                    level = 2,
                    category = "course",
                    event = "course.catalog_load_failed",
                    durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0),
                    errorCode = failure.toErrorCode(),
                )
                // The check runs on the raw throwable, not the wrapped failure, so only a direct
                // Http error marked as session-ended triggers the callback, and it fires before
                // the Result fails.
                if (throwable.reportsSessionEnded()) onSessionEnded()
                throw failure
            }
            // Cancellation must propagate instead of being returned as a failed result.
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
            }
    }

    /**
     * Follows the same flow as loadCatalog, with courseId attached to both the success and the
     * failure log entry.
     */
    suspend fun loadDetail(courseId: Int): Result<CourseDetail> {
        val startedAt = System.currentTimeMillis()
        return runCatching {
            tokenManager.authorizedRequest { token -> api.courseDetail(token, courseId) }
        }
            .onSuccess {
                logger?.log(
                    level = 1,
                    category = "course",
                    event = "course.detail_loaded",
                    durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0),
                    attrs = mapOf("courseId" to courseId),
                )
            }
            .recoverCatching { throwable ->
                if (throwable is CancellationException) throw throwable
                val failure = throwable.toCourseLoadException()
                logger?.log(
                    level = 2,
                    category = "course",
                    event = "course.detail_load_failed",
                    durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0),
                    errorCode = failure.toErrorCode(),
                    attrs = mapOf("courseId" to courseId),
                )
                if (throwable.reportsSessionEnded()) onSessionEnded()
                throw failure
            }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
            }
    }
}

/**
 * Prefers the server's code from an Http cause, or else builds one from the status, so 503 with no
 * code gives http_503; any other cause, or none, is logged by its class simple name.
 */
private fun CourseLoadException.toErrorCode(): String =
    when (val current = cause) {
        is TvAuthTransportException.Http -> current.code ?: "http_${current.statusCode}"
        else -> (current ?: this)::class.java.simpleName
    }

private fun Throwable.reportsSessionEnded(): Boolean =
    this is TvAuthTransportException.Http && isTeachingSessionEnded

/**
 * Already-wrapped exceptions pass through unchanged. Any other throwable gets a message chosen by
 * transport failure kind and is kept as the cause for toErrorCode, with retryable taken from its
 * isTransient.
 */
private fun Throwable.toCourseLoadException(): CourseLoadException {
    if (this is CourseLoadException) return this

    val message = when (this) {
        is TvAuthTransportException.Network -> "Network unavailable. Check the network and try again."
        is TvAuthTransportException.Http -> tvVisibleMessage("Failed to load courses. Please try again later.")
        is TvAuthTransportException.InvalidResponse -> "Unexpected server response. Please try again later."
        else -> "Failed to load courses. Please try again later."
    }
    return CourseLoadException(message = message, retryable = isTransient, cause = this)
}
