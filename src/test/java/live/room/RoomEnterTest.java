package live.room;

import static live.room.RoomFeedTest.idle;
import static live.room.RoomFeedTest.room;
import static live.room.RoomFeedTest.touch;
import static live.room.RoomFeedTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.feed.RoomFeedController;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.feed.LiveFeedPager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entering rooms from the feed against the stand-in: the session, the paid lock, a stale enter, exit. */
@RunWith(RobolectricTestRunner.class)
public class RoomEnterTest {
    private BackendServer server;
    /**
     * Each bridge reply is stored as "code message data", so the newest reply is always the last
     * element.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Clears the pool override that useBackend set, so later tests don't reach this closed
        // server.
        DomainPoolEnvironments.override(null);
        server.close();
    }

    private void dispatch(String action, JSONObject params) throws Exception {
        new BridgeHost().dispatch(action, params, null, (code, message, data) -> replies.add(code + " " + message + " " + data));
        // Only runs main-looper work for 300 ms of its clock; off-main coordinator work still
        // needs waitFor.
        idle(300);
    }

    @Test
    public void entersTheTappedRoomLocksAPaidOneDropsAStaleEnterAndExits() throws Exception {
        server = BackendServer.start(2);
        server.registerApp("feed-app", "feed-secret");
        JSONArray rooms = new JSONArray();
        // Each room is both registered with the backend and put in the pool the page applies.
        for (JSONObject r : new JSONObject[] {room("101", false), room("102", false), room("103", true)}) {
            server.addRoom(r);
            rooms.put(r);
        }
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("feed-app", "host-1", "feed-secret", false, null, null, "https://h5-sdk.example"));
        LiveContainerFragment fragment = RoomFeedTest.container();
        RoomFeedController feed = fragment.feedController;
        LiveFeedPager pager = feed.feedPager;
        RoomCoordinator coordinator = SdkRuntime.getImClient();
        // The pool starts at 101, so the pager shows 101 first and the tap below enters it.
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", rooms));

        // Tap: the enter request, its session, the room state.
        touch(pager, 400f, 400f);
        // waitFor returns quietly after 20 seconds, so on a timeout it is the asserts that fail.
        waitFor(() -> coordinator.session != null);
        assertEquals("101", coordinator.session.roomId);
        assertEquals(LiveMode.ROOM, coordinator.state);
        assertTrue(server.requests().contains("POST /room/api/v1/rooms/101/enter"));
        assertEquals(Boolean.TRUE, feed.promotedRooms.get("101"));
        dispatch("live_getContainerState", new JSONObject());
        // The newest reply is also the failure message, which shows what the state actually held.
        assertTrue(replies.get(replies.size() - 1), replies.get(replies.size() - 1).contains("101"));

        // Exit to the feed.
        dispatch("live_exitToFeed", new JSONObject());
        waitFor(() -> coordinator.state == LiveMode.FEED && coordinator.session == null);
        assertNull(coordinator.session);

        // An enter overtaken by an exit: its result is dropped by generation.
        float h = pager.getHeight();
        // Down, two moves and up, dragging 30% of the pager height upward, which is past the 15%
        // spring-back, so the pager moves one page to 102.
        touch(pager, 400f, 390f, 400f - h * 0.3f, 400f - h * 0.3f);
        idle(300);
        assertEquals("102", feed.currentRoom().roomId);
        touch(pager, 400f, 400f);
        // A generation above 2 is taken as this tap's enter having started; the exit then comes
        // before its result can land.
        waitFor(() -> coordinator.generation.get() > 2);
        coordinator.exitToFeed(true, true, true);
        // The real sleep gives the off-main enter time to finish, so a null session shows its
        // result was discarded, not merely late.
        Thread.sleep(1500);
        idle(300);
        assertNull(coordinator.session);
        assertEquals(LiveMode.FEED, coordinator.state);

        // A paid room without access: entered, its preview locked.
        touch(pager, 400f, 390f, 400f - h * 0.3f, 400f - h * 0.3f);
        idle(300);
        assertEquals("103", feed.currentRoom().roomId);
        touch(pager, 400f, 400f);
        // Both conditions are awaited because the session and the FALSE promotion can land at
        // different times.
        waitFor(() -> coordinator.session != null && Boolean.FALSE.equals(feed.promotedRooms.get("103")));
        assertFalse(coordinator.session.liveAccess.finalAllowed);
        assertTrue(feed.isPreviewAllowed());
        assertEquals(Boolean.FALSE, feed.promotedRooms.get("103"));

        // In room mode a settle on another page enters that room.
        assertEquals(LiveMode.ROOM, coordinator.state);
        // A downward drag goes back one page to 102; in ROOM mode the settle alone starts the
        // enter, with no tap.
        touch(pager, 400f, 410f, 400f + h * 0.3f, 400f + h * 0.3f);
        waitFor(() -> coordinator.session != null && "102".equals(coordinator.session.roomId));
        assertEquals("102", coordinator.session.roomId);
        assertEquals(LiveMode.ROOM, coordinator.state);
        assertTrue(server.requests().contains("POST /room/api/v1/rooms/102/enter"));
    }
}
