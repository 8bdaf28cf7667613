package live.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.fragment.app.FragmentActivity;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.feed.RoomFeedController;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;
import com.zb.live.sdk.feed.LiveFeedPager;
import app.live.capture.PageRoute;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The container's feed: the page's pool applied to the pager, paging by drag, tap to enter. */
@RunWith(RobolectricTestRunner.class)
public class RoomFeedTest {
    private BackendServer server;
    private final List<String> replies = new ArrayList<>();

    static JSONObject room(String id, boolean paid) throws Exception {
        return new JSONObject().put("room_id", id).put("title", "Room " + id).put("cover", "/c/" + id + ".jpg")
                .put("nickname", "host" + id).put("rtc_channel", "ch" + id).put("rtc_token", "tok" + id)
                .put("host_uid", 500).put("rtc_host_uid", 500).put("is_live", true).put("paid", paid);
    }

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(2);
        server.registerApp("feed-app", "feed-secret");
        Properties pools = new Properties();
        pools.setProperty("production.enabled", "true");
        pools.setProperty("production.apiKey", BackendServer.API_KEY);
        pools.setProperty("production.entryPoints", server.entryUrl());
        DomainPoolEnvironments.override(pools);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("feed-app", "host-1", "feed-secret", false, null, null, "https://h5-sdk.example"));
    }

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
    }

    static LiveContainerFragment container() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LiveContainerFragment fragment = LiveContainerFragment.newInstance(LiveTheme.DARK, false, PageRoute.HOME);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private void dispatch(String action, JSONObject params) throws Exception {
        new BridgeHost().dispatch(action, params, null, (code, message, data) -> replies.add(code + " " + message));
        idle(300);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The coordinator's scope runs off the main thread, so this waits in real time.
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(20);
            Thread.sleep(20);
        }
    }

    static void touch(LiveFeedPager pager, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 16L, action, 100f, ys[i], 0);
            pager.onTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void poolFromThePagePagesByDragAndEntersOnTap() throws Exception {
        LiveContainerFragment fragment = container();
        RoomFeedController feed = fragment.feedController;
        LiveFeedPager pager = feed.feedPager;
        JSONArray rooms = new JSONArray().put(room("101", false)).put(room("102", false)).put(room("103", true));
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", rooms));
        assertEquals("0 success", replies.get(0));
        assertEquals(3, feed.getRooms().size());
        assertEquals(0, feed.currentIndex);
        assertTrue(pager.getHeight() > 0);

        // A drag shorter than 15% of the height springs back; a longer one moves to the next room.
        float h = pager.getHeight();
        touch(pager, 400f, 390f, 400f - h * 0.10f, 400f - h * 0.10f);
        idle(300);
        assertEquals(0, feed.currentIndex);
        touch(pager, 400f, 390f, 400f - h * 0.30f, 400f - h * 0.30f);
        idle(300);
        assertEquals(1, feed.currentIndex);
        assertEquals("102", feed.currentRoom().roomId);

        // A tap enters the room shown: the coordinator starts an enter of a new generation.
        RoomCoordinator coordinator = app.bridge.SdkRuntime.getImClient();
        int before = coordinator.generation.get();
        touch(pager, 400f, 400f);
        waitFor(() -> coordinator.generation.get() > before);
        assertTrue(coordinator.generation.get() > before);
    }
}
