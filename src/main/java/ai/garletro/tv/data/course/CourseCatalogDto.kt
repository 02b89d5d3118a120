/*
 * Maps each transfer-layer package to its domain form, keeping list order.
 */
package ai.garletro.tv.data.course

data class CourseCatalogDto(
    val packages: List<CoursePackageDto>,
) {
    fun toDomain(): CourseCatalog = CourseCatalog(
        packages = packages.map { it.toDomain() },
    )
}
