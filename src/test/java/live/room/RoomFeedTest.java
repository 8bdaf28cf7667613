package live.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import app.bridge.SdkRuntime;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.StandInNetwork;
import live.player.LivePlayerController;
import live.rtc.RtcController;
import live.rtc.ViewDimmer;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The container's feed: the recommend feed loaded on open (or its failure told), the page's pools
 * applied to the pager, paging by drag with the settled room's video shown and its neighbours'
 * preload, tap to enter, the pull on the first room, the pager state the page hears, loading more
 * and restoring the recommend feed.
 */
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
        for (String id : new String[] {"101", "102", "103"}) StandInNetwork.publish("ch" + id, 500);
        useBackend(server);
        // A new host uid per test: initialize builds a new runtime against this test's stand-in.
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("feed-app", "host-" + System.nanoTime(), "feed-secret", false, null, null, "https://h5-sdk.example"));
    }

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
        RtcEngine.destroy();
        StandInNetwork.reset();
    }

    // Points the SDK's domain pools (production unless named) at the backend stand-in.
    public static Properties useBackend(BackendServer server, String... names) {
        Properties pools = new Properties();
        for (String pool : names.length == 0 ? new String[] {"production"} : names) {
            pools.setProperty(pool + ".enabled", "true");
            pools.setProperty(pool + ".apiKey", BackendServer.API_KEY);
            pools.setProperty(pool + ".entryPoints", server.entryUrl());
        }
        DomainPoolEnvironments.override(pools);
        return pools;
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
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(20);
            Thread.sleep(20);
        }
    }

    public static void touch(LiveFeedPager pager, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 16L, action, 100f, ys[i], 0);
            pager.onTouchEvent(event);
            event.recycle();
        }
    }

    // Runs the main looper one task at a time for ms of its clock and keeps each script the page got.
    public static List<String> pageEvents(WebView web, long ms) {
        ShadowWebView shadow = shadowOf(web);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> events = new ArrayList<>();
        String last = shadow.getLastEvaluatedJavascript();
        for (long t = 0; t < ms; ) {
            if (looper.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                t += 5;
            } else {
                looper.runOneTask();
            }
            String now = shadow.getLastEvaluatedJavascript();
            if (now != last) events.add(last = now);
        }
        return events;
    }

    // Runs the main looper in real time until done holds (at most 30 s), adding each script the page gets to events.
    public static boolean until(WebView web, List<String> events, java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            events.addAll(pageEvents(web, 20));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private static String heard(List<String> events, String event) {
        return events.stream().filter(e -> e.contains("\"event\":\"" + event + "\"")).findFirst().orElse("");
    }

    private static List<String> ids(List<FeedRoom> rooms) {
        List<String> ids = new ArrayList<>();
        for (FeedRoom room : rooms) ids.add(room.roomId);
        return ids;
    }

    static JSONArray pool(String... ids) throws Exception {
        JSONArray rooms = new JSONArray();
        for (String id : ids) rooms.put(room(id, false));
        return rooms;
    }

    @Test
    public void openLoadsTheRecommendFeedPagesByDragShowsTheVideoAndEntersOnTap() throws Exception {
        for (String id : new String[] {"101", "102", "103"}) server.addRoom(room(id, id.equals("103")));
        LiveContainerFragment fragment = container();
        RoomFeedController feed = fragment.feedController;
        LiveFeedPager pager = feed.feedPager;
        // Opening loads the recommend feed: the page hears the load start and end, then the stand-in's rooms.
        List<String> events = new ArrayList<>();
        assertTrue(until(fragment.webView, events, () -> !heard(events, "live_feed_rooms_loaded").isEmpty()));
        String loading = String.join("\n", events);
        assertTrue(loading, loading.indexOf("{\"refreshing\":true}") < loading.indexOf("{\"refreshing\":false}")
                && loading.indexOf("{\"refreshing\":false}") < loading.indexOf("live_feed_rooms_loaded"));
        String loaded = heard(events, "live_feed_rooms_loaded");
        assertTrue(loaded, loaded.matches(".*\"rooms\":\\[\\{\"room_id\":\"101\".*\\{\"room_id\":\"102\".*\\{\"room_id\":\"103\".*\\],"
                + "\"hasMore\":false,\"page\":1,\"feedNavContext\":\"recommend\".*"));
        assertEquals(List.of("101", "102", "103"), ids(feed.getRooms()));
        assertEquals(0, feed.currentIndex);
        assertTrue(pager.getHeight() > 0);
        // The page opens live access to all rooms.
        dispatch("live_setGlobalLiveAccess", new JSONObject().put("accessMode", "free"));

        // A drag shorter than 15% of the height springs back; a longer one moves to the next room.
        float h = pager.getHeight();
        touch(pager, 400f, 390f, 400f - h * 0.10f, 400f - h * 0.10f);
        idle(300);
        assertEquals(0, feed.currentIndex);
        touch(pager, 400f, 390f, 400f - h * 0.30f, 400f - h * 0.30f);
        idle(300);
        assertEquals(1, feed.currentIndex);
        assertEquals("102", feed.currentRoom().roomId);
        // The settled room plays and its first frame comes, with its page's video in view; its neighbours are preloaded.
        RtcController rtc = SdkRuntime.requireRtc();
        android.view.TextureView video = pager.getPageTexture(1);
        waitFor(() -> "102".equals(rtc.currentRoom) && rtc.firstFrameSeen && video.getAlpha() == 1f
                && LivePlayerController.isPreloaded("101") && LivePlayerController.isPreloaded("103"));
        assertEquals("102", rtc.currentRoom);
        assertTrue(rtc.firstFrameSeen);
        assertEquals(android.view.View.VISIBLE, video.getVisibility());
        assertEquals(1f, video.getAlpha(), 0f);
        assertEquals(android.view.View.GONE, pager.pageViews[1].coverImage.getVisibility());
        // 102 was dimmed as a neighbour while access was closed; as the centre it shows undimmed.
        assertFalse(ViewDimmer.dimStates.containsKey(video));
        assertTrue(LivePlayerController.isPreloaded("101"));
        assertTrue(LivePlayerController.isPreloaded("103"));

        // A tap enters the room shown: the coordinator starts an enter of a new generation.
        RoomCoordinator coordinator = app.bridge.SdkRuntime.getImClient();
        int before = coordinator.generation.get();
        touch(pager, 400f, 400f);
        waitFor(() -> coordinator.generation.get() > before);
        assertTrue(coordinator.generation.get() > before);
    }

    @Test
    public void theFirstRoomShowsItsCoverThenItsVideoUnderAClearPageUndimmedOnceAccessOpens() throws Exception {
        for (String id : new String[] {"101", "102", "103"}) server.addRoom(room(id, false));
        StandInNetwork.unpublish("ch101", 500);
        LiveContainerFragment fragment = container();
        LiveFeedPager pager = fragment.feedController.feedPager;
        ShadowWebView page = shadowOf(fragment.webView);
        // While the first room waits for its stream, its cover shows under a clear page.
        List<String> events = new ArrayList<>();
        assertTrue(until(fragment.webView, events, () -> pager.keepCoversVisible && "101".equals(SdkRuntime.requireRtc().currentRoom)));
        assertEquals(android.view.View.VISIBLE, pager.pageViews[1].coverImage.getVisibility());
        assertEquals(0, page.getBackgroundColor());
        // Its host publishes: after its first frame its page shows the video, dimmed while access is closed.
        StandInNetwork.publish("ch101", 500);
        assertTrue(until(fragment.webView, events, () -> heard(events, "rtc_first_frame").contains("\"roomId\":\"101\"")));
        android.view.TextureView video = pager.getPageTexture(1);
        assertTrue(until(fragment.webView, events, () -> video.getAlpha() == 1f));
        assertEquals(android.view.View.GONE, pager.pageViews[1].coverImage.getVisibility());
        assertTrue(ViewDimmer.dimStates.containsKey(video));
        // The page opens live access: the same video shows undimmed.
        dispatch("live_setGlobalLiveAccess", new JSONObject().put("accessMode", "free"));
        assertFalse(ViewDimmer.dimStates.containsKey(video));
        assertEquals(1f, video.getAlpha(), 0f);
        // The page is clear over the playing video, also after it says the feed shows; hiding the feed gives it the theme colour.
        assertEquals(0, page.getBackgroundColor());
        dispatch("live_setFeedVisible", new JSONObject().put("visible", true));
        assertEquals(0, page.getBackgroundColor());
        dispatch("live_setFeedVisible", new JSONObject().put("visible", false));
        assertEquals(0xFF000000, page.getBackgroundColor());
    }

    @Test
    public void aFailedRecommendLoadReachesThePage() throws Exception {
        server.dropFeeds(true);
        LiveContainerFragment fragment = container();
        List<String> events = new ArrayList<>();
        assertTrue(until(fragment.webView, events, () -> !heard(events, "live_feed_load_failed").isEmpty()));
        String failed = heard(events, "live_feed_load_failed");
        assertTrue(failed, failed.contains("{\"initial\":true,\"reason\":\"network\"}"));
        assertTrue(fragment.feedController.getRooms().isEmpty());
    }

    @Test
    public void pullOnTheFirstRoomAndSwipeReportThePagerToThePage() throws Exception {
        LiveContainerFragment fragment = container();
        RoomFeedController feed = fragment.feedController;
        LiveFeedPager pager = feed.feedPager;
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", pool("101", "102", "103")));
        pageEvents(fragment.webView, 300);

        // A pool turns pull refresh off: a pull down on the first room does not move the pages.
        touch(pager, 400f, 410f, 520f, 520f);
        String pull = String.join("\n", pageEvents(fragment.webView, 300));
        assertEquals(0, feed.currentIndex);
        assertFalse(pull, pull.contains("\"offset\":-") || pull.matches("(?s).*\"offset\":[1-9].*"));
        assertTrue(pull, pull.contains("{\"dragging\":false}"));
        assertTrue(pull, pull.endsWith("{\"index\":0,\"offset\":0,\"height\":" + pager.getHeight() + ",\"action\":\"idle\"}});"));

        // A swipe: positions while dragging, the end of the drag, the settle, then rest on the next room.
        float h = pager.getHeight();
        touch(pager, 400f, 390f, 400f - h * 0.30f, 400f - h * 0.30f);
        List<String> swipe = pageEvents(fragment.webView, 600);
        String all = String.join("\n", swipe);
        assertEquals(1, feed.currentIndex);
        int lastDrag = all.lastIndexOf("\"action\":\"drag\"");
        int dragEnd = all.indexOf("{\"dragging\":false}");
        int firstSettle = all.indexOf("\"action\":\"settle\"");
        assertTrue(all, lastDrag > 0 && dragEnd > lastDrag && firstSettle > dragEnd);
        String rest = swipe.stream().filter(e -> e.contains("live_feed_pager_state")).reduce((a, b) -> b).get();
        assertTrue(rest, rest.contains("{\"index\":1,\"offset\":0,\"height\":" + pager.getHeight() + ",\"action\":\"idle\"}"));
    }

    @Test
    public void anotherPoolLoadsMoreAndTheRecommendFeedIsRestored() throws Exception {
        for (String id : new String[] {"101", "102", "103"}) server.addRoom(room(id, false));
        LiveContainerFragment fragment = container();
        RoomFeedController feed = fragment.feedController;
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "102").put("rooms", pool("101", "102", "103")));
        assertEquals(1, feed.currentIndex);

        // A discover pool with more pages: the next page is fetched and its new rooms appended; the page hears them.
        dispatch("live_applyFeedPool", new JSONObject().put("feedContext", "discover_feed").put("startRoomId", "201")
                .put("rooms", pool("201", "202")).put("hasMore", true));
        List<String> events = new ArrayList<>();
        assertTrue(until(fragment.webView, events, () -> !heard(events, "live_feed_rooms_appended").isEmpty()));
        String appended = heard(events, "live_feed_rooms_appended");
        assertTrue(appended, appended.matches(".*\"rooms\":\\[\\{\"room_id\":\"101\".*\\{\"room_id\":\"103\".*\\],"
                + "\"totalSize\":5,\"hasMore\":false,\"page\":2,\"feedNavContext\":\"discover_feed\".*"));
        assertEquals(List.of("201", "202", "101", "102", "103"), ids(feed.getRooms()));
        assertTrue(server.requests().toString(), server.requests().contains("GET /room/api/v1/discover/feed"));

        // live_restoreRecommendFeed brings back the recommend list at the room it was left on.
        dispatch("live_restoreRecommendFeed", new JSONObject());
        assertEquals(List.of("101", "102", "103"), ids(feed.getRooms()));
        assertEquals(1, feed.currentIndex);
    }

    @Test
    public void aSettledRoomTheBackendSaysIsNotLiveIsClosed() throws Exception {
        server.addRoom(room("102", false).put("is_live", false));
        LiveContainerFragment fragment = container();
        RoomFeedController feed = fragment.feedController;
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", pool("101", "102", "103")));
        float h = feed.feedPager.getHeight();
        touch(feed.feedPager, 400f, 390f, 400f - h * 0.30f, 400f - h * 0.30f);
        waitFor(() -> !feed.getRooms().get(1).live);
        assertTrue(server.requests().contains("GET /room/api/v1/rooms/102/access-status"));
        assertFalse(feed.getRooms().get(1).live);
    }

    @Test
    public void aLockedFirstRoomIsClosedOnOpen() throws Exception {
        server.addRoom(room("711", false).put("locked", true));
        server.addRoom(room("712", false));
        StandInNetwork.publish("ch711", 500);
        RoomFeedController feed = container().feedController;
        waitFor(() -> !feed.getRooms().isEmpty() && !feed.getRooms().get(0).live);
        assertTrue(server.requests().contains("GET /room/api/v1/rooms/711/access-status"));
        assertFalse(feed.getRooms().get(0).live);
        assertFalse("711".equals(SdkRuntime.requireRtc().currentRoom));
    }
}
