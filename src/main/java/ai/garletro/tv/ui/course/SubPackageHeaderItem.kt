/*
 * Wraps SubPackageHeader as lazy-list item content, passing the sub-package's name and progress
 * through unchanged.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.SubPackage
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun SubPackageHeaderItem(
    sub: SubPackage,
): @Composable LazyItemScope.() -> Unit = {
    SubPackageHeader(name = sub.name, progress = sub.progress)
}
