/*
 * Data-transfer form of a course item, mapped field-for-field into the CourseItem domain model.
 */
package ai.garletro.tv.data.course

data class CourseItemDto(
	val id: Int,
	val title: String,
	val duration: Int,
	val type: String,
	val isLocked: Boolean,
	val isCompleted: Boolean,
	val lastPosition: Int,
	val lastAccessedAt: String?,
) {
	/**
	 * Copies every field unchanged, with no defaults or validation applied.
	 */
	fun toDomain(): CourseItem = CourseItem(
		id = id,
		title = title,
		duration = duration,
		type = type,
		isLocked = isLocked,
		isCompleted = isCompleted,
		lastPosition = lastPosition,
		lastAccessedAt = lastAccessedAt,
	)
}
