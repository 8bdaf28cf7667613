/*
 * Exercises the HLS cache method channel, both through onMethodCall and through a real Flutter
 * engine. prefetch fetches the playlist and then its first segments as a background task, stored
 * in the map held by plugin.second under the playlist URL. Tests wait on that Future before
 * checking isCached and cachedBytes, and use the server's request log to see which URLs were
 * fetched. plugin.first holds the executor that release shuts down. Each test gets a new loopback
 * MockWebServer and plugin, and teardown releases the plugin before stopping the server.
 */
package app.video.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HLS video cache channel: prefetch, isCached, cachedBytes, evict and the argument errors. */
@RunWith(RobolectricTestRunner.class)
public class VideoCachePluginTest {
    private final MockWebServer server = new MockWebServer();
    private VideoCachePlugin plugin;

    /**
     * Keeps only the last outcome, and only the error code, so asserts compare codes such as
     * INVALID_ARG. value stays null if success was never called.
     */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String error;
        boolean notImplemented;

        @Override public void success(Object result) { value = result; }
        @Override public void error(String code, String message, Object details) { error = code; }
        @Override public void notImplemented() { notImplemented = true; }
    }

    /**
     * Runs on the calling thread. Work that prefetch starts may still be running when this
     * returns.
     */
    private Reply call(String method, Map<String, Object> args) {
        Reply reply = new Reply();
        plugin.onMethodCall(new MethodCall(method, args), reply);
        return reply;
    }

    private static Map<String, Object> url(String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        return args;
    }

    @Before
    public void setUp() throws Exception {
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        plugin = new VideoCachePlugin(RuntimeEnvironment.getApplication(), 21);
    }

    @After
    public void tearDown() throws Exception {
        // The argument test already called release, so release must also work when called a second
        // time here.
        call("release", null);
        server.shutdown();
    }

    @Test
    public void prefetchCachesThePlaylistAndItsFirstSegments() throws Exception {
        // Two segments, a.ts and b.ts, relative to the playlist's folder. Only one segment body is
        // queued because tsNum is set to 1 below.
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nb.ts\n"));
        server.enqueue(new MockResponse().setBody("segment-a"));
        String playlist = server.url("/live/index.m3u8").toString();
        assertFalse((Boolean) call("isCached", url(playlist)).value);

        Map<String, Object> args = url(playlist);
        args.put("tsNum", 1);
        assertEquals(null, call("prefetch", args).error);
        @SuppressWarnings("unchecked")
        Future<?> task = ((Map<String, Future<?>>) plugin.second).get(playlist);
        task.get(10, TimeUnit.SECONDS);

        assertTrue((Boolean) call("isCached", url(playlist)).value);
        assertTrue((Long) call("cachedBytes", url(playlist)).value > 0L);
        // Exactly two requests: the playlist, then a.ts resolved against /live/. b.ts was never
        // fetched.
        assertEquals(2, server.getRequestCount());
        assertEquals("/live/index.m3u8", server.takeRequest().getPath());
        assertEquals("/live/a.ts", server.takeRequest().getPath());

        // After evict, isCached reports false again.
        call("evict", url(playlist));
        assertFalse((Boolean) call("isCached", url(playlist)).value);
    }

    @Test
    public void aRetryAfterAFailedFetchCachesThePlaylistAndItsRootRelativeSegments() throws Exception {
        // The first playlist fetch gets a 500, so the first prefetch caches nothing. The next two
        // responses serve the second attempt.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:2.0,\n/media/a.ts\n"));
        server.enqueue(new MockResponse().setBody("segment-a"));
        String playlist = server.url("/live/index.m3u8").toString();
        @SuppressWarnings("unchecked")
        Map<String, Future<?>> tasks = (Map<String, Future<?>>) plugin.second;
        call("prefetch", url(playlist));
        tasks.get(playlist).get(10, TimeUnit.SECONDS);
        assertFalse((Boolean) call("isCached", url(playlist)).value);
        call("cancel", url(playlist));

        // Same URL again after cancel. tasks.get(playlist) now returns a Future that finishes with
        // the playlist cached.
        call("prefetch", url(playlist));
        tasks.get(playlist).get(10, TimeUnit.SECONDS);
        assertTrue((Boolean) call("isCached", url(playlist)).value);
        // Three requests: the failed playlist, the retried playlist, and the segment.
        // "/media/a.ts" starts with a slash, so it resolves against the server root, not /live/.
        assertEquals(3, server.getRequestCount());
        server.takeRequest();
        server.takeRequest();
        assertEquals("/media/a.ts", server.takeRequest().getPath());
    }

    @Test
    public void missingUrlAndUnknownMethodsAreRefused() {
        // Without a url, prefetch answers INVALID_ARG while cachedBytes answers 0. A method the
        // plugin does not know gets notImplemented.
        assertEquals("INVALID_ARG", call("prefetch", new HashMap<>()).error);
        assertEquals(0L, call("cachedBytes", new HashMap<>()).value);
        assertTrue(call("seek", null).notImplemented);
        call("release", null);
        // release shuts down the executor held in plugin.first.
        assertTrue(((ExecutorService) plugin.first).isShutdown());
    }

    @Test
    public void registeredPluginAnswersOnItsChannel() throws Exception {
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n"));
        server.enqueue(new MockResponse().setBody("segment-zero"));
        io.flutter.embedding.engine.FlutterEngine engine =
                new io.flutter.embedding.engine.FlutterEngine(RuntimeEnvironment.getApplication());
        // Adding the plugin to the engine's registry opens its channel "zb_live_sdk/video_cache".
        engine.getPlugins().add(new VideoCacheFlutterPlugin());
        // The Dart-side messenger makes invokeMethod here act as a call from Dart into the native
        // plugin.
        MethodChannel dart = new MethodChannel(engine.getDartExecutor().getDartSide(), "zb_live_sdk/video_cache");
        String playlist = server.url("/vod/index.m3u8").toString();
        Reply prefetch = new Reply();
        dart.invokeMethod("prefetch", url(playlist), prefetch);
        assertEquals(null, prefetch.error);
        Reply cached = new Reply();
        long deadline = System.currentTimeMillis() + 10_000;
        // The task's Future is not reachable through the channel, so this polls isCached every 50
        // ms for up to 10 s. Each answer overwrites the same Reply.
        while (!Boolean.TRUE.equals(cached.value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            dart.invokeMethod("isCached", url(playlist), cached);
        }
        assertEquals(true, cached.value);
        Reply bytes = new Reply();
        dart.invokeMethod("cachedBytes", url(playlist), bytes);
        assertTrue(((Number) bytes.value).longValue() > 0L);
        // Destroying the engine releases it after the test.
        engine.destroy();
    }
}
