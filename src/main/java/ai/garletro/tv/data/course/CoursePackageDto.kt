/*
 * Carries course package data in which the module and lock values may be absent, and turns it into
 * a CoursePackage by filling those gaps with defaults and converting each sub-package.
 */
package ai.garletro.tv.data.course

data class CoursePackageDto(
    val id: Int,
    val name: String,
    val description: String?,
    val modTutorial: Int?,
    val modReview: Int?,
    val modHomework: Int?,
    val screenshotLock: Int?,
    val screenrecLock: Int?,
    val expiresAt: String?,
    val subPackages: List<SubPackageDto>,
) {
    /**
     * Missing module values become 0 and missing lock values become 1. For example, null modReview
     * and null screenshotLock give modReview 0 and screenshotLock 1, while description and
     * expiresAt stay nullable.
     */
    fun toDomain(): CoursePackage =
        CoursePackage(
            id = id,
            name = name,
            description = description,
            modTutorial = modTutorial ?: 0,
            modReview = modReview ?: 0,
            modHomework = modHomework ?: 0,
            screenshotLock = screenshotLock ?: 1,
            screenrecLock = screenrecLock ?: 1,
            expiresAt = expiresAt,
            subPackages = subPackages.map { it.toDomain() },
        )
}
