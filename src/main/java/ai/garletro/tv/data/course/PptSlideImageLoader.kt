/*
 * Loads PPT slide images through a separate Coil image loader with its own memory and disk caches.
 * Each slide is cached under one key built from course, file, version and one-based page, so
 * request, cachedSlideKey and prefetching all share the same entries. A key returned by
 * cachedSlideKey can be passed back as request's placeholder.
 */
package ai.garletro.tv.data.course

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import okhttp3.OkHttpClient

class PptSlideImageLoader(
    context: Context,
    baseHttpClient: OkHttpClient,
) {
    private val appContext = context.applicationContext

    /**
     * The caches hold 32 MiB in memory and 128 MiB on disk, under the ppt-slides subdirectory of
     * the app cache.
     */
    val imageLoader: ImageLoader = ImageLoader.Builder(appContext)
        .okHttpClient(baseHttpClient.newBuilder().build())
        .memoryCache {
            MemoryCache.Builder(appContext)
                .maxSizeBytes(PPT_MEMORY_CACHE_BYTES)
                .build()
        }
        .diskCache {
            DiskCache.Builder()
                .directory(appContext.cacheDir.resolve("ppt-slides"))
                .maxSizeBytes(PPT_DISK_CACHE_BYTES)
                .build()
        }
        .build()

    fun request(
        source: PptPlaybackSource,
        pageIndex: Int,
        placeholder: MemoryCache.Key? = null,
    ): ImageRequest {
        // Throws IllegalArgumentException when there are no slides or the index is outside the URL
        // list.
        val slides = requireNotNull(source.slides) { "PPT fallback slides are unavailable" }
        require(pageIndex in slides.urls.indices) { "PPT slide index is out of range" }
        // The page is one-based: courseId 5, fileId 7, version 2 and pageIndex 0 give ppt:5:7:2:1.
        val cacheKey = pptSlideCacheKey(source.courseId, slides.fileId, slides.version, pageIndex + 1)
        return ImageRequest.Builder(appContext)
            .data(slides.urls[pageIndex])
            .memoryCacheKey(cacheKey)
            .diskCacheKey(cacheKey)
            .placeholderMemoryCacheKey(placeholder)
            .build()
    }

    /**
     * Returns a key only when the slide is already in memory. It returns null for missing slides,
     * a bad index or a cache miss.
     */
    fun cachedSlideKey(source: PptPlaybackSource, pageIndex: Int): MemoryCache.Key? {
        val slides = source.slides ?: return null
        if (pageIndex !in slides.urls.indices) return null
        val key = MemoryCache.Key(
            key = pptSlideCacheKey(source.courseId, slides.fileId, slides.version, pageIndex + 1),
        )
        return key.takeIf { imageLoader.memoryCache?.get(it) != null }
    }

    fun prefetchCurrentWindow(
        source: PptPlaybackSource,
        pageIndex: Int,
    ) {
        val slides = source.slides ?: return
        val pages = slides.urls.indices
        // For pageIndex 0 of ten slides, nearby is 0 and 1 and lookahead is 2 and 3. Filtering
        // keeps request from throwing.
        val nearby = listOf(pageIndex - 1, pageIndex, pageIndex + 1).filter { it in pages }
        val lookahead = listOf(pageIndex + 2, pageIndex + 3).filter { it in pages }
        nearby.forEach { page -> imageLoader.enqueue(request(source, page)) }
        // Lookahead pages are fetched without filling the memory cache.
        lookahead.forEach { page ->
            imageLoader.enqueue(
                request(source, page).newBuilder()
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .build(),
            )
        }
    }
}

/**
 * A new version gives a new key, so images cached for an earlier version are not reused.
 */
fun pptSlideCacheKey(
    courseId: Int,
    fileId: Int,
    version: Int,
    page: Int,
): String = "ppt:$courseId:$fileId:$version:$page"

private const val PPT_MEMORY_CACHE_BYTES = 32 * 1024 * 1024
private const val PPT_DISK_CACHE_BYTES = 128L * 1024 * 1024
