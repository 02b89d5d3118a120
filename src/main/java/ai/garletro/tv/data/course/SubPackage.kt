/*
 * Domain model grouping courses with a name and progress value under one id.
 */
package ai.garletro.tv.data.course

data class SubPackage(
  val id: Int,
  val name: String,
  val progress: Int,
  val courses: List<CourseItem>,
)
