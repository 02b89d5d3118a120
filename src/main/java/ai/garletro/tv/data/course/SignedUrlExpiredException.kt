/*
 * Signals that the signed URL for a course expired, keeping that course's id.
 */
package ai.garletro.tv.data.course

class SignedUrlExpiredException(
    val courseId: Int
) : Exception("Signed URL expired for course $courseId")
