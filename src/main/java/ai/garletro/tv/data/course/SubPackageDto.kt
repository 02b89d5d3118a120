package ai.garletro.tv.data.course

data class SubPackageDto(
  val id: Int,
  val name: String,
  val progress: Int,
  val courses: List<CourseItemDto>,
) {
  /**
   * Maps fields one to one; courses keep their order and no validation happens here.
   */
  fun toDomain(): SubPackage =
    SubPackage(
      id = id,
      name = name,
      progress = progress,
      courses = courses.map { it.toDomain() },
    )
}
