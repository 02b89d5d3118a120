package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.CourseCatalog
import ai.garletro.tv.data.course.CourseItem
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

/**
 * The online course catalog. Idle and Loading show a loading line, Error shows its message and,
 * when retryable, a Retry button; Loaded lists each package, its sub-packages and their course rows
 * under a refresh button, and the first course card takes focus.
 */
@Composable
fun CourseListScreen(
    state: CatalogUiState,
    onCourseSelected: (CourseItem) -> Unit,
    onRetry: () -> Unit,
) {
    // Idle and Loading share one message. Only Loaded builds the list.
    when (state) {
        CatalogUiState.Idle, CatalogUiState.Loading ->
            CatalogMessage("Loading courses…")
        is CatalogUiState.Error -> {
            // The requester is remembered inside the Error branch and dropped once the state
            // leaves Error.
            val retryFocus = remember { FocusRequester() }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = Tokens.textBody, fontSize = TextSize.title)
                    if (state.retryable) {
                        Button(
                            onClick = onRetry,
                            modifier = Modifier
                                .padding(top = Tokens.rowGap)
                                .focusRequester(retryFocus),
                        ) {
                            Text("Retry")
                        }
                        // Keyed on the state, so a different Error asks for focus again.
                        LaunchedEffect(state) {
                            // Waits one frame so the Button has attached the requester before
                            // focus is asked for.
                            withFrameNanos { }
                            // requestFocus throws when no node holds the requester, for example if
                            // the state moved on before the frame.
                            runCatching { retryFocus.requestFocus() }
                        }
                    }
                }
            }
        }
        is CatalogUiState.Loaded -> CatalogList(state.catalog, onCourseSelected, onRefresh = onRetry)
    }
}

/**
 * The loaded catalog as one vertical list. The refresh button comes first, then each package
 * header, then for each sub-package a header item and its course row.
 */
@Composable
private fun CatalogList(
    catalog: CourseCatalog,
    onCourseSelected: (CourseItem) -> Unit,
    onRefresh: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // A fresh flag on every composition, so the first card composed from this pass takes the
    // requester.
    val isFirstCourse = Ref.BooleanRef().apply { element = true }
    val listState = rememberLazyListState()

    // The first card attaches the requester when the list is first measured, so focus moves once
    // the list has laid out items; a catalog without courses never attaches it.
    LaunchedEffect(catalog) {
        // Runs each time the list enters composition or the catalog changes. After a refresh
        // through Loading, this again waits for layout and refocuses the first card.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
        runCatching { firstFocus.requestFocus() }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Tokens.screenPaddingH, vertical = Tokens.screenPaddingV),
    ) {
        // The refresh row comes first, so Up from the first course row lands on it.
        item(key = "refresh", content = RefreshButton(onRefresh))
        catalog.packages.forEach { pkg ->
            item(key = "package-${pkg.id}", content = PackageHeader(pkg))
            // LazyColumn throws on a duplicate key. Sub-package keys carry the package id (e.g.
            // "sub-1-3"), so the same sub-package id under two packages still gives distinct keys.
            pkg.subPackages.forEach { sub ->
                item(key = "sub-${pkg.id}-${sub.id}", content = SubPackageHeaderItem(sub))
                // The flag and requester go to every row. Each sub-package's cards are one item of
                // the vertical list.
                item(
                    key = "courses-${pkg.id}-${sub.id}",
                    content = SubPackageCoursesRow(sub, isFirstCourse, firstFocus, onCourseSelected),
                )
            }
        }
    }
}

/**
 * A full-screen, centred line of text, used while loading.
 */
@Composable
private fun CatalogMessage(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Tokens.textBody, fontSize = TextSize.title)
    }
}
