/*
 * Opens a course by loading its detail and turning it into an OpenedCourse chosen by the detail's
 * type string. PDFs are downloaded to a File, while PPT, image and video results only carry their
 * URLs. Every failure is returned as a failed Result, except cancellation, which is rethrown.
 */
package ai.garletro.tv.data.course

import java.io.File
import java.util.concurrent.CancellationException

class CourseOpener(
	private val loadDetail: suspend (Int) -> Result<CourseDetail>,
	private val downloadPdf: suspend (Int, String) -> Result<File>,
) {
	suspend fun open(courseId: Int): Result<OpenedCourse> {
		// runCatching turns anything thrown below, including getOrThrow and requiredUrl failures,
		// into a failed Result.
		val result = runCatching {
			val detail = loadDetail(courseId).getOrThrow()
			when (detail.type) {
				"pdf" -> {
					val downloaded = downloadPdf(detail.id, detail.pdfUrl.requiredUrl())
					// An expired signed URL is retried once with a freshly loaded detail.
					val followed = if (downloaded.exceptionOrNull() is SignedUrlExpiredException) {
						// A failure of this second load ends the open without any further retry.
						val refreshed = loadDetail(courseId).getOrThrow()
						// The detail is reloaded, so its type may no longer be "pdf".
						if (refreshed.type != "pdf") {
							throw CourseLoadException("This courseware changed. Refresh the course list and open it again.", retryable = false)
						}
						// Only one retry is made: a second expiry fails the open.
						downloadPdf(refreshed.id, refreshed.pdfUrl.requiredUrl()).getOrThrow()
					} else {
						downloaded.getOrThrow()
					}
					OpenedCourse.Pdf(followed)
				}
				"ppt" -> OpenedCourse.Ppt(
					PptPlaybackSource(
						courseId = detail.id,
						fileId = detail.pptSlides?.fileId,
						title = detail.title,
						viewerUrl = detail.pptUrl.requiredUrl(),
						slides = detail.pptSlides,
					),
				)
				"image" -> OpenedCourse.Image(detail.imageUrl.requiredUrl(), detail.title)
				"video" -> OpenedCourse.Video(detail.videoUrl.requiredUrl(), detail.title)
				else -> throw UnsupportedCourseTypeException(detail.type)
			}
		}
		// Cancellation is rethrown so the coroutine stops instead of reporting a load error.
		return result.onFailure { if (it is CancellationException) throw it }
	}

	/**
	 * Null, empty or whitespace-only URLs raise a non-retryable CourseLoadException.
	 */
	private fun String?.requiredUrl(): String = this?.takeIf { it.isNotBlank() }
		?: throw CourseLoadException("This courseware has no file. Ask the academic staff to re-upload it.", retryable = false)
}

/**
 * Only "attachment" is named; any other type gets the generic wording.
 */
fun unsupportedCourseMessage(type: String): String =
	"${if (type == "attachment") "Attachment" else "This type of"} courseware isn't supported on the TV yet. Please open it on a computer."
