/*
 * Builds a lazy-list item holding a horizontal row of course cards for one sub-package. A mutable
 * flag passed in by the caller lets one card receive the initial focus requester: the first card
 * composed while the flag is true.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.CourseItem
import ai.garletro.tv.data.course.SubPackage
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlin.jvm.internal.Ref

internal fun SubPackageCoursesRow(
    sub: SubPackage,
    isFirstCourse: Ref.BooleanRef,
    firstFocus: FocusRequester,
    onCourseClick: (CourseItem) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    LazyRow(
        contentPadding = PaddingValues(horizontal = Tokens.cardGap),
        horizontalArrangement = Arrangement.spacedBy(Tokens.cardGap),
    ) {
        // Keys combine the prefix with the course id, so two courses with the same id in one row
        // would give equal keys, which lazy lists reject.
        itemsIndexed(sub.courses, key = { _, c -> "course-${c.id}" }) { _, course ->
            var cardModifier: Modifier = Modifier
            // Only the first course card shown gets the initial focus requester.
            if (isFirstCourse.element) {
                cardModifier = Modifier.focusRequester(firstFocus)
                // Clearing the flag during composition means only the first card composed takes
                // the requester; if one BooleanRef is shared across rows, later rows' cards get
                // plain modifiers.
                isFirstCourse.element = false
            }
            CourseCard(
                item = course,
                onClick = { onCourseClick(course) },
                modifier = cardModifier,
            )
        }
    }
}
