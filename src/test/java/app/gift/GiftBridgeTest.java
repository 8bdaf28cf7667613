/*
 * Drives the gift manager through BridgeHost dispatch, with a backend serving assets. Two cached
 * gifts play one after the other. A broken, uncached gift is given up so the next one plays.
 * gift_stop, live_exitToFeed and an IM room reset each empty the queue. gift_preload fills the
 * cache. Every reply is recorded, and the main looper is idled after each dispatch so posted work
 * runs.
 */
package app.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.ImRoomTask;
import app.bridge.SdkRuntime;
import backend.BackendServer;
import live.room.RoomFeedTest;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** gift_play / gift_stop / gift_preload through the bridge, exit to feed and an IM reset. */
@RunWith(RobolectricTestRunner.class)
public class GiftBridgeTest {
    /**
     * Each reply as "code message data", in dispatch order; later asserts index into it.
     */
    private final List<String> replies = new ArrayList<>();

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Idling the main looper after the dispatch lets the reply and any playback step run before
     * the next statement.
     */
    private void dispatch(String action, String params) throws Exception {
        new BridgeHost().dispatch(action, new JSONObject(params), null,
                (code, message, data) -> replies.add(code + " " + message + (data != null ? " " + data : "")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void giftsPlayInTurnAndAreCleared() throws Exception {
        BackendServer server = BackendServer.start(1);
        try {
            server.registerApp("gift-app", "gift-secret");
            RoomFeedTest.useBackend(server);
            Context context = RuntimeEnvironment.getApplication();
            LiveSDK.initialize(context, new LiveConfig("gift-app", "host-1", "gift-secret", false, null, null,
                    "https://h5-sdk.example"));
            GiftManager gifts = SdkRuntime.requireGift();
            FrameLayout container = new FrameLayout(context);
            gifts.attach(container);

            // Already cached: an SVGA file (zlib header) and a VAP file (MP4 "ftyp" box).
            String svga = "http://127.0.0.1:9/rose.svga";
            String vap = "http://127.0.0.1:9/car.mp4";
            write(gifts.cacheFile(svga), new byte[] {0x78, (byte) 0x9c, 1, 2});
            write(gifts.cacheFile(vap), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
            dispatch("gift_play", "{\"url\":\"" + svga + "\",\"count\":2}");
            dispatch("gift_play", "{\"url\":\"" + vap + "\",\"count\":0,\"full_screen\":false}");
            // A count of 2 is kept, while 0 is answered as 1.
            assertEquals("0 success {\"played\":true,\"count\":2}", replies.get(0));
            assertEquals("0 success {\"played\":true,\"count\":1}", replies.get(1));
            // The SVGA gift plays first with its loops; the VAP one waits its turn.
            assertEquals(svga, gifts.current.source);
            assertEquals(2, gifts.current.loops);
            assertSame(container, gifts.view.getParent());
            // The VAP gift waits in the queue behind the SVGA one.
            assertEquals(1, gifts.queue.size());
            // The clock moves in 100 ms steps, up to 5 s, until the SVGA gift ends and the VAP
            // gift becomes current.
            for (int i = 0; i < 50 && (gifts.current == null || !vap.equals(gifts.current.source)); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(vap, gifts.current.source);
            // The VAP gift plays in a separate animView, which is also placed in the container.
            assertNotNull(gifts.animView);
            assertSame(container, gifts.animView.getParent());
            // Two more seconds end the VAP gift, and nothing is current afterwards.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertNull(gifts.current);

            // A broken file not yet cached is fetched, fetched once more, then given up: the next gift plays.
            String broken = server.domainUrls().get(0) + "/admin-assets/broken.svga";
            dispatch("gift_play", "{\"url\":\"" + broken + "\"}");
            dispatch("gift_play", "{\"url\":\"" + svga + "\"}");
            for (int i = 0; i < 1000 && (gifts.current == null || !svga.equals(gifts.current.source)); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals(svga, gifts.current.source);
            // Two more seconds let this SVGA gift finish before the clearing checks.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

            // gift_stop, exit to feed and an IM reset each clear the queue.
            dispatch("gift_play", "{\"url\":\"" + svga + "\"}");
            dispatch("gift_play", "{\"url\":\"" + vap + "\"}");
            dispatch("gift_stop", "{}");
            assertNull(gifts.current);
            assertTrue(gifts.queue.isEmpty());
            dispatch("gift_play", "{\"url\":\"" + svga + "\"}");
            dispatch("gift_play", "{\"url\":\"" + vap + "\"}");
            dispatch("live_exitToFeed", "{}");
            assertNull(gifts.current);
            assertTrue(gifts.queue.isEmpty());
            dispatch("gift_play", "{\"url\":\"" + svga + "\"}");
            dispatch("gift_play", "{\"url\":\"" + vap + "\"}");
            // An ImRoomTask with the current generation and token store resets the IM room. Idling
            // the looper lets its main-thread part clear the gifts.
            new ImRoomTask(SdkRuntime.generation.get(), SdkRuntime.requireTokenStore(), 0).invoke();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(gifts.current);
            assertTrue(gifts.queue.isEmpty());

            // gift_preload fetches the files into the cache.
            String asset = server.domainUrls().get(0) + "/admin-assets/heart.svga";
            // The blank second URL is skipped, so the reply counts 1.
            dispatch("gift_preload", "{\"urls\":[\"" + asset + "\",\" \"],\"priority\":\"visible\"}");
            assertEquals("0 success {\"count\":1}", replies.get(replies.size() - 1));
            // Waits until the asset appears in handled and no downloads are pending. The cached
            // file must then be non-empty and the pending count zero.
            for (int i = 0; i < 1000 && (!gifts.handled.contains(asset) || gifts.pendingCount > 0); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(gifts.cacheFile(asset).length() > 0);
            assertEquals(0, gifts.pendingCount);
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
