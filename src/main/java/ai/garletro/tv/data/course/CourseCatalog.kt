/*
 * Holds the domain-side list of course packages built from CourseCatalogDto.
 */
package ai.garletro.tv.data.course

data class CourseCatalog(
    val packages: List<CoursePackage>,
)
