package app.video.cache

/**
 * One "prefetch" call of the video cache plugin, run on its worker pool: caches the first [count]
 * segments of the playlist at [url]. The plugin keeps its future under the URL until "cancel" or
 * "release".
 */
class PrefetchTask(
    private val plugin: VideoCachePlugin,
    private val url: String,
    private val headers: Map<String, String>,
    private val count: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        plugin.precacheSegments(count, url, headers)
    }
}
