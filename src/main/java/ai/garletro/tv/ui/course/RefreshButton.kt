/*
 * Supplies a lazy-list item that shows a refresh button; each click calls onRefresh.
 */
package ai.garletro.tv.ui.course

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Button
import androidx.tv.material3.Text

internal fun RefreshButton(
    onRefresh: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Button(onClick = onRefresh) {
        Text("刷新")
    }
}
