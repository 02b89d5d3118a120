/*
 * Holds the course catalog as a read-only state flow that moves from Idle to Loading and then to
 * Loaded or Error, and opens single courses through a CourseOpener. The opener is wired to the
 * repository's detail loader and the file cache's download method. When a catalog load succeeds,
 * each package's expiry is recorded with the cache for all its course ids, expired files are
 * evicted, and only then is Loaded published. The nested Factory builds the view model with both
 * dependencies.
 */
package ai.garletro.tv.ui.course

import ai.garletro.tv.data.course.CourseFileCache
import ai.garletro.tv.data.course.CourseLoadException
import ai.garletro.tv.data.course.CourseOpener
import ai.garletro.tv.data.course.CourseRepository
import ai.garletro.tv.data.course.OpenedCourse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CourseViewModel(
    private val repository: CourseRepository,
    private val fileCache: CourseFileCache,
) : ViewModel() {

    /**
     * Only this class writes this flow; outside readers get the read-only catalogState view.
     */
    private val _catalogState = MutableStateFlow<CatalogUiState>(CatalogUiState.Idle)
    val catalogState: StateFlow<CatalogUiState> = _catalogState.asStateFlow()

    /**
     * Built once per view model, so every openCourse call goes through the same repository and
     * cache instances.
     */
    private val opener = CourseOpener(
        loadDetail = repository::loadDetail,
        downloadPdf = fileCache::getOrDownload,
    )

    fun loadCatalog() {
        // Skip if a load is already in progress.
        if (_catalogState.value is CatalogUiState.Loading) return
        // Setting Loading synchronously, before launching, makes a second call made while the load
        // runs return at the guard; Loaded or Error both allow a reload.
        _catalogState.value = CatalogUiState.Loading

        viewModelScope.launch {
            // On failure, the message falls back to fixed text when the exception's message is
            // null; retryable is true only for a CourseLoadException whose retryable flag is set,
            // and false for any other exception.
            repository.loadCatalog()
                .onSuccess { catalog ->
                    // Record each package's expiry for its courses, then drop expired files.
                    catalog.packages.forEach { cp ->
                        fileCache.rememberExpiry(
                            cp.id,
                            cp.expiresAt,
                            cp.subPackages.flatMap { sp -> sp.courses.map { it.id } },
                        )
                    }
                    // Eviction runs after every package's expiry has been recorded, so it judges
                    // files by the dates of the catalog just loaded.
                    fileCache.evictExpired()
                    _catalogState.value = CatalogUiState.Loaded(catalog)
                }
                .onFailure { e ->
                    _catalogState.value = CatalogUiState.Error(
                        message = e.message ?: "Failed to load courses",
                        retryable = e is CourseLoadException && e.retryable,
                    )
                }
        }
    }

    fun clearCache() {
        // Reset the catalog state and wipe every cached course file.
        _catalogState.value = CatalogUiState.Idle
        fileCache.clearAll()
    }

    /** Opens the course with [courseId] through its detail and its cached or downloaded file. */
    suspend fun openCourse(courseId: Int): Result<OpenedCourse> = opener.open(courseId)

    class Factory(
        private val repository: CourseRepository,
        private val fileCache: CourseFileCache,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException unless modelClass is CourseViewModel or one of its
            // supertypes (ViewModel itself passes), which is what makes the unchecked cast below
            // hold.
            require(modelClass.isAssignableFrom(CourseViewModel::class.java)) {
                "Unsupported ViewModel type: ${modelClass.name}"
            }
            // Each call builds a new instance, and all of them share this factory's repository and
            // cache.
            return CourseViewModel(repository, fileCache) as T
        }
    }
}
