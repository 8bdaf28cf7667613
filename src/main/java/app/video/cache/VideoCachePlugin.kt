/*
 * Serves several separate roles through one class, each role reading its own meaning from the
 * untyped slots first, second and third. For Flutter channel calls, first is a worker pool, second
 * maps a URL to its pending prefetch Future, and third is the application Context.
 * precacheSegments fetches an HLS playlist through a cache-backed Media3 source, follows the first
 * variant of a master playlist, and writes the first few segments into the cache. As a
 * server-sent-event line parser, the slots hold a ChatEventHandler, the current event name and the
 * buffered data lines, which are flushed on each blank line. As an animation listener, they hold a
 * GiftManager, a GiftPlayItem and an AnimView, and failure or completion is posted to the
 * manager's handler.
 */
@file:Suppress("UNCHECKED_CAST")

package app.video.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.cache.CacheWriter
import app.account.ChatEventHandler
import app.dispatch.DispatchTask
import app.gift.GiftDeferredTask
import app.gift.GiftManager
import app.gift.GiftPlayItem
import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// Most members behave according to [kind], which each constructor fixes.
class VideoCachePlugin : MethodChannel.MethodCallHandler, IAnimListener {
    companion object {
        private const val TAG = "[VideoPlayer]"
        /**
         * Number of segments prefetch asks for when the call has no tsNum.
         */
        private const val DEFAULT_PRECACHE_COUNT = 3
        /**
         * Size of the fixed pool built for kind 21, so at most this many prefetches run at once
         * and later ones wait in the pool's queue.
         */
        private const val DEFAULT_WORKER_COUNT = 2

        /**
         * Reads the whole body at url through the given factory and decodes it as UTF-8. With a
         * CacheDataSource factory, the bytes are served from or written into its cache.
         */
        @JvmStatic
        fun fetchText(url: String, factory: CacheDataSource.Factory): String? {
            val headers = Collections.EMPTY_MAP
            val uri: Uri? = Uri.parse(url)
            if (uri == null) {
                throw IllegalStateException("The uri must be set.")
            }
            val dataSpec = DataSpec.Builder().setUri(uri).setHttpRequestHeaders(headers as Map<String, String>).setFlags(0).build()
            // Any failure while opening or reading is logged and turns into a null result rather
            // than an exception; the source is closed either way, which releases its cache lock.
            var dataSource: DataSource? = null
            try {
                dataSource = factory.createDataSource()
                dataSource.open(dataSpec)
                val stream = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    // read gives -1 only at end of input, so a zero-byte read loops again instead
                    // of ending.
                    val read = dataSource.read(buffer, 0, 4096)
                    if (read == -1) {
                        break
                    }
                    if (read > 0) {
                        stream.write(buffer, 0, read)
                    }
                }
                dataSource.close()
                return stream.toString("UTF-8")
            } catch (e: Exception) {
                runCatching { dataSource?.close() }
                Log.w(TAG, "\u62c9\u53d6\u5e76\u7f13\u5b58\u6587\u672c\u5931\u8d25: " + url, e)
                return null
            }
        }

        /**
         * Returns absolute segment URLs in playlist order. Any #EXT-X-STREAM-INF line marks a
         * master playlist, and only the line after the first such tag is fetched and parsed
         * recursively. If that line is missing or its fetch fails, the result is empty.
         */
        @JvmStatic
        fun parseSegments(playlistUrl: String, content: String, factory: CacheDataSource.Factory): List<String> {
            val lines = ArrayList<String>()
            // Splitting on \n leaves a trailing \r on CRLF lines, which the trim calls below
            // remove; dropLastWhile drops only the trailing empty strings.
            for (line in content.split(Regex("\n")).dropLastWhile { it.isEmpty() }) {
                lines.add(line)
            }
            for (i in lines.indices) {
                // A master playlist: follow the first variant
                if (lines[i].trim().startsWith("#EXT-X-STREAM-INF")) {
                    val next = i + 1
                    if (next < lines.size) {
                        val variantUrl = resolveUrl(playlistUrl, lines[next].trim())
                        val variantContent = fetchText(variantUrl, factory)
                        if (variantContent != null) {
                            return parseSegments(variantUrl, variantContent, factory)
                        }
                    }
                    return ArrayList()
                }
            }
            val segments = ArrayList<String>()
            // True only for the line right after #EXTINF. Any other line clears it, so in #EXTINF,
            // #EXT-X-BYTERANGE, seg.ts the seg.ts line is not taken.
            var afterInf = false
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.startsWith("#EXTINF")) {
                    afterInf = true
                    continue
                }
                if (afterInf && !trimmed.startsWith("#") && trimmed.isNotEmpty()) {
                    segments.add(resolveUrl(playlistUrl, trimmed))
                }
                afterInf = false
            }
            return segments
        }

        @JvmStatic
        fun resolveUrl(baseUrl: String, path: String): String {
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                try {
                    // A root-relative path replaces the base's path; another is resolved against
                    // the base's folder. If the base has no path, the call throws and the relative
                    // path is returned unchanged.
                    return Uri.parse(baseUrl).buildUpon()
                        .path(if (path.startsWith("/")) path else Uri.parse(baseUrl).path!!.replace(Regex("[^/]*$"), "") + path).build().toString()
                } catch (e: Exception) {
                    return path
                }
            }
            return path
        }
    }

    /**
     * Set by each constructor but read only by the context constructor's switch; the other methods
     * depend solely on what was put into the slots.
     */
    val kind: Int

    /**
     * ExecutorService, ChatEventHandler or GiftManager, depending on the role.
     */
    @JvmField
    var first: Any? = null

    /**
     * Task map, current event name, or GiftPlayItem, depending on the role.
     */
    @JvmField
    var second: Any? = null

    /**
     * Context, data-line buffer, or AnimView, depending on the role.
     */
    @JvmField
    var third: Any? = null

    /**
     * Caches up to count segments of the stream at url, one after another on the calling thread,
     * and needs third to be a Context. The headers reach every upstream HTTP request as the
     * factory's default properties. A failing segment is logged and skipped, and an interrupt
     * stops the loop before the next segment.
     */
    fun precacheSegments(count: Int, url: String, headers: Map<String, String>) {
        val cache = VideoCacheHelper.cache(third as Context)
        val httpFactory = DefaultHttpDataSource.Factory()
        httpFactory.setDefaultRequestProperties(headers)
        httpFactory.setAllowCrossProtocolRedirects(true)
        val factory = CacheDataSource.Factory()
        factory.setCache(cache)
        factory.setUpstreamDataSourceFactory(httpFactory)
        val content = fetchText(url, factory)
        if (content != null) {
            val segments = parseSegments(url, content, factory)
            if (!segments.isEmpty()) {
                // Example: count 3 with 10 segments caches indices 0 to 2; a count of zero or less
                // caches none.
                val limit = Math.min(count, segments.size)
                var index = 0
                while (index < limit && !Thread.currentThread().isInterrupted) {
                    val segmentUrl = segments[index]
                    try {
                        val segmentHeaders = Collections.EMPTY_MAP
                        val uri: Uri? = Uri.parse(segmentUrl)
                        if (uri == null) {
                            throw IllegalStateException("The uri must be set.")
                        }
                        val dataSpec = DataSpec.Builder().setUri(uri).setHttpRequestHeaders(segmentHeaders as Map<String, String>).setFlags(4).build()
                        // CacheWriter reads through the cache-backed source and fetches only
                        // ranges not yet cached, so a segment already stored costs no download.
                        CacheWriter(factory.createDataSource(), dataSpec, null, null).cache()
                        Log.d(TAG, "\u5171\u8ba1\u5206\u7247:" + segments.size + " \u9884\u52a0\u8f7d:" + limit +
                            " \u4e2a\u5206\u7247,\u5df2\u7f13\u5b58\u5206\u7247:" + (index + 1) + " m3u8=" + url)
                    } catch (e: Exception) {
                        Log.w(TAG, "\u5206\u7247\u7f13\u5b58\u5931\u8d25 (\u8df3\u8fc7): " + segmentUrl, e)
                    }
                    index++
                }
            }
        }
    }

    // Parses one server-sent-event line; an empty line dispatches the collected event.
    fun handleLine(line: String) {
        // Needs the ChatEventHandler constructor, whose third slot is this buffer.
        val dataLines = third as ArrayList<String>
        // Example: event: recall, data: a, data: b, then an empty line calls invoke with recall
        // and "a\nb". Other event names, or no data lines, drop the event, and either way the name
        // resets to message.
        if (line.length == 0) {
            if (!dataLines.isEmpty() && listOf("message", "recall", "delete").contains(second as String)) {
                (first as ChatEventHandler).invoke(second as String, dataLines.joinToString("\n"))
            }
            second = "message"
            dataLines.clear()
            return
        }
        // Lines starting with a colon are comments and are ignored.
        if (!line.startsWith(":")) {
            val colon = line.indexOf(":")
            // Only the first colon splits the line, and one space after it is dropped, so data:x
            // and data: x both give x. A line with no colon has an empty value, and fields other
            // than event and data are ignored.
            val field = if (colon == -1) line else line.substring(0, colon)
            val value = line.substringAfter(":", "").removePrefix(" ")
            if (field == "event") {
                second = value
            }
            if (field == "data") {
                dataLines.add(value)
            }
        }
    }

    /**
     * Needs the GiftManager, GiftPlayItem, AnimView slot layout. The failure type and message are
     * handed to a GiftDeferredTask run by the manager's handler, not on the calling thread.
     */
    override fun onFailed(errorType: Int, errorMsg: String?) {
        val player = first as GiftManager
        val handler = player.handler
        val listener = second as GiftPlayItem
        val animView = third as AnimView
        handler.post(GiftDeferredTask(listener, player, animView, errorType, errorMsg))
    }

    /**
     * Expects the kind 21 slots, and every branch replies exactly once.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "cancel" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    // Removing the entry lets the same URL be prefetched again at once;
                    // cancel(true) interrupts a task that is already running.
                    val future = (second as ConcurrentHashMap<String, Future<*>>).remove(url)
                    future?.cancel(true)
                }
                result.success(null)
            }
            "prefetch" -> {
                val url = call.argument<String>("url")
                val headers = call.argument<Map<String, String>>("headers")
                val tsNum = call.argument<Int>("tsNum")
                if (url != null && !url.isEmpty()) {
                    val requestHeaders = headers ?: HashMap()
                    val count = tsNum ?: DEFAULT_PRECACHE_COUNT
                    val tasks = second as ConcurrentHashMap<String, Future<*>>
                    // A URL with a pending entry, or one VideoCacheHelper reports cached, is not
                    // submitted again. The reply below does not wait for the work.
                    if (!tasks.containsKey(url) && !VideoCacheHelper.isCached(third as Context, url)) {
                        tasks.put(url, (first as ExecutorService).submit(PrefetchTask(this, url, requestHeaders, count, 0)))
                    }
                    result.success(null)
                    return
                }
                // Reached for a missing or empty url.
                result.error("INVALID_ARG", "url is required", null)
            }
            "isCached" -> {
                val url = call.argument<String>("url")
                if (url == null) {
                    result.success(false)
                    return
                }
                result.success(VideoCacheHelper.isCached(third as Context, url))
            }
            "evict" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    val context = third as Context
                    try {
                        val cache = VideoCacheHelper.cache(context)
                        // Locks the cache object for the whole removal, so other code synchronized
                        // on it waits until every span stored under this URL key is gone.
                        synchronized(cache) {
                            val iterator = cache.getCachedSpans(url).iterator()
                            while (iterator.hasNext()) {
                                cache.removeSpan(iterator.next() as CacheSpan)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "\u79fb\u9664\u7f13\u5b58\u5931\u8d25: " + url, e)
                    }
                }
                result.success(null)
            }
            "cachedBytes" -> {
                val url = call.argument<String>("url")
                var bytes = 0L
                if (url == null) {
                    result.success(0L)
                    return
                }
                val context = third as Context
                try {
                    // Counts cached bytes from position 0 over an unbounded length, and any
                    // failure leaves the reply at 0.
                    bytes = VideoCacheHelper.cache(context).getCachedBytes(url, 0L, Long.MAX_VALUE)
                } catch (e: Exception) {
                    // Reported as nothing cached
                }
                result.success(bytes)
            }
            "release" -> {
                (first as ExecutorService).shutdownNow()
                (second as ConcurrentHashMap<*, *>).clear()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Posts completion as a DispatchTask on the GiftManager's handler, using the same slot layout
     * as onFailed.
     */
    override fun onVideoComplete() {
        val player = first as GiftManager
        val handler = player.handler
        val listener = second as GiftPlayItem
        val animView = third as AnimView
        handler.post(DispatchTask(listener, player, animView, 13))
    }

    /**
     * Always accepts the config; the remaining callbacks do nothing.
     */
    override fun onVideoConfigReady(config: AnimConfig): Boolean {
        return true
    }

    override fun onVideoDestroy() {}

    override fun onVideoRender(frameIndex: Int, config: AnimConfig?) {}

    override fun onVideoStart() {}

    /**
     * Stores the slots without checking types, so a mismatch surfaces only as a ClassCastException
     * when a method casts a slot.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Starts the event name at message, the same value each dispatch resets it to.
     */
    constructor(listener: ChatEventHandler) {
        kind = 25
        first = listener
        second = "message"
        third = ArrayList<String>()
    }

    /**
     * Only kind 21 is built, with a two-worker pool, an empty task map and the application
     * Context, which outlives any Activity passed in.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            21 -> {
                first = Executors.newFixedThreadPool(DEFAULT_WORKER_COUNT)
                second = ConcurrentHashMap<String, Future<*>>()
                third = context.applicationContext
            }
            else -> {
                // The other kinds (url_launcher's plugin) are kept out of the build in VideoCacheLibraryKinds.
                throw IllegalArgumentException("VideoCachePlugin kind $kind is not built")
            }
        }
    }
}
