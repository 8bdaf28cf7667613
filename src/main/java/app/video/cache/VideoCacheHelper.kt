package app.video.cache

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The one media3 cache of the HLS video cache plugin: a SimpleCache in the app's cache folder
 * ("video_cache", at most [MAX_BYTES], least recently used evicted first). SimpleCache allows one
 * instance per folder, so the instance is kept for the life of the process.
 */
object VideoCacheHelper {
    const val MAX_BYTES = 512L * 1024 * 1024

    @Volatile
    private var instance: SimpleCache? = null

    @JvmStatic
    fun cache(context: Context): SimpleCache =
        instance ?: synchronized(this) {
            instance ?: SimpleCache(
                File(context.applicationContext.cacheDir, "video_cache"),
                LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                StandaloneDatabaseProvider(context.applicationContext),
            ).also { instance = it }
        }

    /** True when some bytes of the URL (the playlist itself, for HLS) are in the cache. */
    @JvmStatic
    fun isCached(context: Context, url: String): Boolean = cache(context).getCachedSpans(url).isNotEmpty()
}
