/*
 * Builds the content of a lazy-list item that shows a course package's name as a title-sized
 * heading, spaced with theme tokens.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.CoursePackage
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text

/**
 * Returns a lambda instead of drawing directly, so the caller can pass it as an item's content;
 * nothing renders until that item is composed.
 */
internal fun PackageHeader(
    pkg: CoursePackage,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = pkg.name,
        color = Tokens.textPrimary,
        fontSize = TextSize.title,
        modifier = Modifier.padding(top = Tokens.rowGap, bottom = Tokens.cardGap),
    )
}
