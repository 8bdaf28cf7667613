/*
 * Runs a FlutterEngine under Robolectric with three plugins attached to a FragmentActivity, and
 * plays the Dart side over the engine's DartExecutor messenger. A BackendServer and a loopback
 * MockWebServer answer the network traffic, and the domain pools are overridden to point at the
 * backend before any call. The business-channel handler answers the SDK's requests for login
 * assertions. Then initialize, the wallet query, open, the volume calls and the video-cache calls
 * run in that order. The finally block undoes every piece of setup.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.FragmentActivity;

import app.bridge.DomainPoolEnvironments;
import app.live.view.LiveBridgePlugin;
import app.video.cache.VideoCacheFlutterPlugin;
import backend.BackendServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import volume.VolumeControllerPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Flutter host's part: registers the three plugins with the engine and, playing Dart, sends
 * them method calls and prints the answers. The live SDK logs in with an assertion that "Dart"
 * fetches from the backend stand-in; the video cache prefetches a playlist served on loopback.
 * {@code mvn -B -o test -Dtest=FlutterExample -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key, value, key, value, so an even count is expected.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Sends one call as Dart would, waits for its answer (up to 20 s) and prints it. */
    private static Object call(MethodChannel channel, String method, Object arguments) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            // A null result becomes the string "null", so the wait loop can tell an answered call
            // from one still pending.
            @Override public void success(Object result) { answer.set(result == null ? "null" : result); }
            @Override public void error(String code, String message, Object details) {
                answer.set("error " + code + ": " + message);
            }
            @Override public void notImplemented() { answer.set("not implemented"); }
        });
        long deadline = System.currentTimeMillis() + 20_000;
        // Work queued on the main looper runs only when the test idles it, so the loop drives it
        // every 20 ms until an answer arrives or 20 s pass.
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout the method returns the text "no answer yet" in place of a plugin result.
        Object result = answer.get() == null ? "no answer yet" : answer.get();
        System.out.println("[flutter] " + method + "(" + (arguments == null ? "" : arguments) + ") -> " + result);
        return result;
    }

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start(2);
        MockWebServer videos = new MockWebServer();
        // Port 0 lets the system choose a free port; binding to loopback keeps the playlist URL
        // local.
        videos.start(java.net.InetAddress.getLoopbackAddress(), 0);
        FlutterEngine engine = null;
        try {
            backend.registerApp("flutter-app", "flutter-secret");
            backend.setWallet("flutter-app", "host-1", 880, 5);
            // Enabling the production pool with the backend's API key and entry URL sends the
            // SDK's domain lookup to the local backend; override(null) in finally clears this for
            // later tests.
            Properties pools = new Properties();
            pools.setProperty("production.enabled", "true");
            pools.setProperty("production.apiKey", BackendServer.API_KEY);
            pools.setProperty("production.entryPoints", backend.entryUrl());
            DomainPoolEnvironments.override(pools);

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            engine = new FlutterEngine(activity);
            engine.getPlugins().add(new LiveBridgePlugin());
            engine.getPlugins().add(new VolumeControllerPlugin());
            engine.getPlugins().add(new VideoCacheFlutterPlugin());
            // Attaching after all three plugins are added gives each one the activity; open's
            // effect is then read from this activity's started intents.
            engine.getPlugins().attachToActivity(activity);

            // getDartSide gives the messenger as Dart sees it, so channels made on it send calls
            // to the plugins and receive calls from them.
            BinaryMessenger dart = engine.getDartExecutor().getDartSide();
            MethodChannel live = new MethodChannel(dart, "zb_live_sdk/business");
            // Dart's side of the business channel: login assertions from the host's login service,
            // and the SDK's events.
            live.setMethodCallHandler((call, result) -> {
                System.out.println("[flutter] native asks Dart: " + call.method + " " + call.arguments);
                // The assertion is issued for the same app and host that initialize passes,
                // matching the wallet set up for host-1 above.
                if (call.method.equals("requestLoginAssertion")) {
                    result.success(args("appId", "flutter-app",
                            "assertion", backend.issueAssertion("flutter-app", "host-1"), "expiresIn", 300));
                } else {
                    result.success(null);
                }
            });
            // initialize is awaited through call, so getWalletBalance below runs only after it has
            // answered or timed out.
            call(live, "initialize", args("authGeneration", 1, "appId", "flutter-app", "hostUid", "host-1",
                    "loginOrigin", "https://h5-sdk.example", "theme", "light"));
            call(live, "getWalletBalance", null);
            // open is not awaited: its result arrives only when the opened screen closes, so the
            // handler just prints it.
            live.invokeMethod("open", args("token", 1, "theme", "light"), new MethodChannel.Result() {
                @Override public void success(Object result) { System.out.println("[flutter] open closed -> " + result); }
                @Override public void error(String code, String message, Object details) {
                    System.out.println("[flutter] open -> error " + code + ": " + message);
                }
                @Override public void notImplemented() { }
            });
            System.out.println("[flutter] open(token=1) started " + shadowOf(activity).getNextStartedActivity());

            MethodChannel volume = new MethodChannel(dart, "com.kurenai7968.volume_controller.method");
            call(volume, "setVolume", args("volume", 0.5, "showSystemUI", false));
            Object level = call(volume, "getVolume", null);

            // Responses are served in order: first the playlist naming one segment, then that
            // segment's bytes.
            videos.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:4.0,\nseg0.ts\n"));
            videos.enqueue(new MockResponse().setBody("first segment bytes"));
            String playlist = videos.url("/show/index.m3u8").toString();
            MethodChannel cache = new MethodChannel(dart, "zb_live_sdk/video_cache");
            call(cache, "prefetch", args("url", playlist));
            Object cached = false;
            // isCached is polled every 50 ms, up to 400 times (about 20 s plus each call's own
            // wait), until it returns true.
            for (int i = 0; i < 400 && !Boolean.TRUE.equals(cached); i++) {
                Thread.sleep(50);
                cached = call(cache, "isCached", args("url", playlist));
            }
            Object bytes = call(cache, "cachedBytes", args("url", playlist));

            // The volume read back only has to land within 0.07 of the 0.5 that was set.
            assertTrue(Math.abs(((Number) level).doubleValue() - 0.5) < 0.07);
            assertEquals(true, cached);
            assertTrue(((Number) bytes).longValue() > 0);
        } finally {
            // engine stays null if setup failed before it was created; the servers are shut down
            // whatever happened.
            if (engine != null) engine.destroy();
            DomainPoolEnvironments.override(null);
            videos.shutdown();
            backend.close();
        }
    }
}
