/*
 * Course load failure for a given type string, always marked non-retryable, with its message built
 * from that type.
 */
package ai.garletro.tv.data.course

class UnsupportedCourseTypeException(val type: String) :
  CourseLoadException(
    unsupportedCourseMessage(type),
    retryable = false,
  )
