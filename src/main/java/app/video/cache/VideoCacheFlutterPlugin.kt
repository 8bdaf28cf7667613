package app.video.cache

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Registers the HLS video cache ([VideoCachePlugin] kind 21) the way a Flutter app registers a
 * plugin, on the method channel [CHANNEL]: prefetch, cancel, isCached, evict, cachedBytes, release.
 */
class VideoCacheFlutterPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var handler: VideoCachePlugin? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val cache = VideoCachePlugin(binding.applicationContext, 21)
        handler = cache
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(cache) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // Stops running prefetches, as the "release" call does.
        (handler?.first as? java.util.concurrent.ExecutorService)?.shutdownNow()
        handler = null
    }

    companion object {
        const val CHANNEL = "zb_live_sdk/video_cache"
    }
}
