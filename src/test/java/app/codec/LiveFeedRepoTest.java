/*
 * Starts a backend server seeded with three rooms: 101 live, 102 not live, and 103 live and
 * locked. The SDK is pointed at it, then the feed fetchers, the room access check and the parser
 * for the page's room JSON are checked. Fetches block on the network, so each runs through off on
 * a worker thread while the test thread turns the main looper. tearDown clears the domain pool
 * override and closes the server.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.bridge.DomainPoolEnvironments;
import app.feed.FeedPage;
import app.feed.FeedRoom;
import backend.BackendServer;
import live.room.RoomFeedTest;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed lists, the access check and the page's room JSON, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveFeedRepoTest {
    private BackendServer server;

    /**
     * Builds a room in the backend's field names. The host and RTC host uid are both 500, and the
     * id feeds the title, cover, nickname, channel and token.
     */
    static JSONObject room(String id, boolean live, boolean locked) throws Exception {
        return new JSONObject().put("room_id", id).put("title", "Room " + id).put("cover", "https://cdn.example/" + id + ".jpg")
                .put("nickname", "host" + id).put("rtc_channel", "ch" + id).put("rtc_token", "tok" + id)
                .put("host_uid", 500).put("rtc_host_uid", 500).put("is_live", live).put("locked", locked);
    }

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(2);
        server.registerApp("feed-app", "feed-secret");
        server.addRoom(room("101", true, false));
        server.addRoom(room("102", false, false));
        server.addRoom(room("103", true, true));
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("feed-app", "host-1", "feed-secret", false, null, null, "https://h5-sdk.example"));
    }

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
    }

    // The repo blocks on the network, so it runs off the main thread while the main looper turns.
    static <T> T off(Callable<T> call) throws Exception {
        // The call runs on its own thread while the test thread idles the main looper every 10 ms,
        // for up to 20 s. task.get then returns the value, or rethrows the call's failure wrapped
        // in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long deadline = System.currentTimeMillis() + 20_000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    @Test
    public void pageRoomJsonParsesIntoAFeedRoom() throws Exception {
        // Three entries: room 7 with live_kind ticket, an object with no room_id, and room 8 whose
        // is_live is JSON null.
        JSONArray rooms = new JSONArray().put(room("7", true, false).put("live_kind", "ticket"))
                .put(new JSONObject().put("title", "no id")).put(room("8", false, false).put("is_live", JSONObject.NULL));
        List<FeedRoom> parsed = RoomListParser.parse(rooms);
        // The entry without a room id is dropped, leaving two rooms.
        assertEquals(2, parsed.size());
        FeedRoom first = parsed.get(0);
        assertEquals("7", first.roomId);
        assertEquals("host7", first.anchorName);
        assertTrue(first.cover, first.cover.endsWith("/7.jpg"));
        assertEquals(500, first.hostUid);
        assertTrue(first.hasStream);
        // Room 7 is live with live_kind ticket, which gives hasStream true and streamType 2. This
        // room must not be preloaded.
        assertEquals(2, first.streamType);
        assertFalse(first.canPreload());
    }

    @Test
    public void feedListsAndAccessCheck() throws Exception {
        FeedPage recommend = off(() -> LiveFeedRepo.fetchRecommendFeed(1, "pool-1"));
        // All three seeded rooms come back, and the cursor echoes the pool id passed in.
        assertEquals(3, recommend.rooms.size());
        assertEquals("pool-1", recommend.cursor);
        assertEquals(3, off(() -> LiveFeedRepo.fetchDiscoverFeed(1)).rooms.size());
        assertEquals(3, off(() -> LiveFeedRepo.fetchFollowRecommendFeed(1)).rooms.size());
        // The following feed keeps live rooms only.
        assertEquals(2, off(() -> LiveFeedRepo.fetchFollowingFeed(1)).rooms.size());

        // Only 101, live and unlocked, gives TRUE. 102 is not live and 103 is locked, so both give
        // FALSE. An unknown id and a blank id both give null.
        assertEquals(Boolean.TRUE, off(() -> LiveFeedRepo.fetchRoomAccessStatus("101")));
        assertEquals(Boolean.FALSE, off(() -> LiveFeedRepo.fetchRoomAccessStatus("102")));
        assertEquals(Boolean.FALSE, off(() -> LiveFeedRepo.fetchRoomAccessStatus("103")));
        assertNull(off(() -> LiveFeedRepo.fetchRoomAccessStatus("999")));
        assertNull(off(() -> LiveFeedRepo.fetchRoomAccessStatus(" ")));
    }
}
