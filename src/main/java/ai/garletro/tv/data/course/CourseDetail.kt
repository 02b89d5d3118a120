/*
 * Holds one course's media links, text and neighbouring course ids in domain form, with both lock
 * fields always non-null once built by CourseDetailDto.
 */
package ai.garletro.tv.data.course

data class CourseDetail(
    val id: Int,
    val title: String,
    val type: String,
    val duration: Int,
    val videoUrl: String?,
    val pdfUrl: String?,
    val pptUrl: String?,
    val pptSlides: PptSlides?,
    val imageUrl: String?,
    val tutorial: String?,
    val homework: String?,
    val screenshotLock: Int,
    val screenrecLock: Int,
    val prevCourseId: Int?,
    val nextCourseId: Int?,
)
