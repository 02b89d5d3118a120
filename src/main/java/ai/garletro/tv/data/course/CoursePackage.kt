/*
 * Holds one course package with non-null integer module and lock settings, optional description
 * and expiry text, and its sub-packages.
 */
package ai.garletro.tv.data.course

data class CoursePackage(
    val id: Int,
    val name: String,
    val description: String?,
    val modTutorial: Int,
    val modReview: Int,
    val modHomework: Int,
    val screenshotLock: Int,
    val screenrecLock: Int,
    val expiresAt: String?,
    val subPackages: List<SubPackage>,
)
