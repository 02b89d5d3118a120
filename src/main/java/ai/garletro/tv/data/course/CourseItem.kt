/*
 * Domain model of one course item, with lock, completion and last-position state.
 */
package ai.garletro.tv.data.course

data class CourseItem(
	val id: Int,
	val title: String,
	val duration: Int,
	val type: String,
	val isLocked: Boolean,
	val isCompleted: Boolean,
	val lastPosition: Int,
	val lastAccessedAt: String?,
)
