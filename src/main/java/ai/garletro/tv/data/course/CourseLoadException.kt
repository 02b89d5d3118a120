/*
 * Course-loading failure that carries a displayable message and a retryable flag for callers.
 */
package ai.garletro.tv.data.course

open class CourseLoadException(
	override val message: String,
	val retryable: Boolean,
	cause: Throwable? = null,
) : Exception(message, cause)
