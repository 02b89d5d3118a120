/*
 * Carries one course as the data layer receives it and converts it to CourseDetail, copying every
 * field unchanged except the nested slides and the two lock values.
 */
package ai.garletro.tv.data.course

data class CourseDetailDto(
    val id: Int,
    val title: String,
    val type: String,
    val duration: Int,
    val videoUrl: String?,
    val pdfUrl: String?,
    val pptUrl: String?,
    val pptSlides: PptSlidesDto?,
    val imageUrl: String?,
    val tutorial: String?,
    val homework: String?,
    val screenshotLock: Int?,
    val screenrecLock: Int?,
    val prevCourseId: Int?,
    val nextCourseId: Int?,
) {
    /**
     * Null slides stay null, while a null screenshotLock or screenrecLock becomes 1, so a payload
     * without screenrecLock yields screenrecLock = 1.
     */
    fun toDomain(): CourseDetail = CourseDetail(
        id = id,
        title = title,
        type = type,
        duration = duration,
        videoUrl = videoUrl,
        pdfUrl = pdfUrl,
        pptUrl = pptUrl,
        pptSlides = pptSlides?.toDomain(),
        imageUrl = imageUrl,
        tutorial = tutorial,
        homework = homework,
        screenshotLock = screenshotLock ?: 1,
        screenrecLock = screenrecLock ?: 1,
        prevCourseId = prevCourseId,
        nextCourseId = nextCourseId,
    )
}
