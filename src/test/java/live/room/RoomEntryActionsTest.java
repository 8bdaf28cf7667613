package live.room;

import static live.room.RoomFeedTest.pool;
import static live.room.RoomFeedTest.room;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.chatroom.ImPageEventsTest;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveSDK;
import io.agora.chat.ChatClient;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.StandInNetwork;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's room-entry actions through the bridge, against the stand-in and the container. */
@RunWith(RobolectricTestRunner.class)
public class RoomEntryActionsTest {
    private BackendServer server;
    private LiveContainerFragment fragment;
    private RoomCoordinator coordinator;
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(2);
        server.registerApp("feed-app", "feed-secret");
        for (String id : new String[] {"101", "102", "103"}) server.addRoom(room(id, false));
        for (String id : new String[] {"101", "102", "103"}) StandInNetwork.publish("ch" + id, 500);
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("feed-app", "host-" + System.nanoTime(), "feed-secret", false, null, null, "https://h5-sdk.example"));
        fragment = RoomFeedTest.container();
        coordinator = SdkRuntime.getImClient();
    }

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
        RtcEngine.destroy();
        StandInNetwork.reset();
    }

    // Runs the main looper (keeping each script the page gets) until done holds, in real time.
    private boolean until(BooleanSupplier done) throws InterruptedException {
        return RoomFeedTest.until(fragment.webView, events, done);
    }

    private String dispatch(String action, JSONObject params) throws Exception {
        int n = replies.size();
        new BridgeHost().dispatch(action, params, null, (code, message, data) -> replies.add(code + " " + message + " " + data));
        until(() -> replies.size() > n);
        return replies.get(n);
    }

    private String gate(String action, String entryId, String roomId) throws Exception {
        return dispatch(action, new JSONObject().put("entryId", entryId).put("roomId", roomId));
    }

    private boolean heard(String... parts) throws InterruptedException {
        return until(() -> events.stream().anyMatch(e -> java.util.Arrays.stream(parts).allMatch(e::contains)));
    }

    private boolean inRoom(String id) throws InterruptedException {
        return until(() -> coordinator.session != null && id.equals(coordinator.session.roomId)
                && coordinator.state == LiveMode.ROOM && id.equals(fragment.feedController.currentRoom().roomId));
    }

    @Test
    public void seamlessEnterSwitchLeaveAndTheStateThePageSees() throws Exception {
        // With a pool: the pool becomes the feed at the room, which is entered through the backend.
        assertEquals("0 accepted {\"roomId\":\"102\"}", dispatch("live_seamlessEnter",
                new JSONObject().put("roomId", "102").put("feedContext", "discover_feed").put("rooms", pool("101", "102", "103"))));
        assertTrue(inRoom("102"));
        assertTrue(server.requests().contains("POST /room/api/v1/rooms/102/enter"));
        live.rtc.RtcController rtc = SdkRuntime.requireRtc();
        assertTrue(until(() -> "102".equals(rtc.currentRoom) && rtc.firstFrameSeen));
        assertTrue(heard("live_mode_changed", "\"mode\":\"ROOM\""));
        // Once the room's video is on its view, the page over it lets it through.
        assertTrue(until(() -> rtc.isVideoReadyFor("102")));
        assertEquals(0, org.robolectric.Shadows.shadowOf(fragment.webView).getBackgroundColor());
        JSONObject state = new JSONObject(dispatch("live_getContainerState", new JSONObject()).substring("0 success ".length()));
        assertEquals("ROOM", state.getString("mode"));
        assertEquals("102", state.getString("roomId"));
        assertTrue(state.getBoolean("playing"));
        assertEquals("ch102", state.getJSONObject("session").getString("rtcChannel"));
        assertTrue(state.getJSONObject("capabilities").getBoolean("chat"));

        // Without a pool: a room of the pages is entered by its id.
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "103"));
        assertTrue(inRoom("103"));

        // live_switchRoom moves by delta and enters the room it settles on; a zero delta is refused.
        assertEquals("400 delta required null", dispatch("live_switchRoom", new JSONObject().put("delta", 0)));
        assertEquals("0 accepted {\"delta\":-2}", dispatch("live_switchRoom", new JSONObject().put("delta", -2)));
        assertTrue(inRoom("101"));

        // live_leaveRoom: back to the feed, and the page is told.
        events.clear();
        assertEquals("0 exit_to_feed null", dispatch("live_leaveRoom", new JSONObject()));
        assertTrue(heard("live_mode_changed", "\"mode\":\"FEED\""));
        state = new JSONObject(dispatch("live_getContainerState", new JSONObject()).substring("0 success ".length()));
        assertEquals("FEED", state.getString("mode"));
        assertFalse(state.has("session"));

        // No room id: the feed's current room is entered.
        dispatch("live_seamlessEnter", new JSONObject());
        assertTrue(inRoom("101"));
    }

    @Test
    public void theRoomEntryGateLetsOnePreparedEntryIn() throws Exception {
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", pool("101", "102")));
        assertEquals("-1 room_entry_unavailable null", dispatch("live_prepareRoomEntry", new JSONObject()));
        // An entry that was not prepared is cancelled, and nothing is entered.
        assertEquals("-1 room_entry_cancelled null", gate("live_seamlessEnter", "e1", "101"));
        assertEquals("0 success null", gate("live_prepareRoomEntry", "e1", null));
        assertEquals("-1 room_entry_cancelled null", gate("live_prepareRoomEntry", "e2", null));
        assertEquals("-1 room_entry_cancelled null", gate("live_seamlessEnter", "e2", "101"));
        assertEquals("0 accepted {\"roomId\":\"101\"}", gate("live_seamlessEnter", "e1", "101"));
        assertEquals("-1 room_entry_cancelled null", gate("live_seamlessEnter", "e1", "101"));
        assertTrue(inRoom("101"));
        assertEquals("-1 room_entry_cancelled null", gate("live_roomEntryPainted", "e2", null));
        assertEquals("0 success null", gate("live_roomEntryPainted", "e1", null));
        // In a room no entry is prepared; after leaving, the next entry is.
        assertEquals("-1 room_entry_cancelled null", gate("live_prepareRoomEntry", "e3", null));
        dispatch("live_leaveRoom", new JSONObject());
        until(() -> coordinator.state == LiveMode.FEED);
        assertEquals("0 success null", gate("live_prepareRoomEntry", "e3", null));
        // A cancel tells the page, and the cancelled entry can no longer be submitted.
        events.clear();
        assertEquals("0 success null", gate("live_cancelRoomEntry", "e3", null));
        assertTrue(heard("\"event\":\"live_room_entry_cancelled\"", "\"entryId\":\"e3\""));
        assertEquals("-1 room_entry_cancelled null", gate("live_seamlessEnter", "e3", "102"));
        assertEquals(LiveMode.FEED, coordinator.state);
    }

    @Test
    public void joinRoomNeedsTheLoginAndCredentialsAndSkipsTheRoomShown() throws Exception {
        JSONObject join = new JSONObject().put("roomId", "101").put("channel", "ch101");
        if (SdkRuntime.requireTokenStore().agoraAppId.isEmpty()) {
            assertEquals("500 agora appId missing — login first null", dispatch("live_joinRoom", join));
        }
        until(() -> !SdkRuntime.requireTokenStore().agoraAppId.isEmpty());
        assertEquals("400 channel/token required null", dispatch("live_joinRoom", join));
        assertEquals("0 success {\"roomId\":\"101\"}", dispatch("live_joinRoom", join.put("token", "tok101").put("hostUid", 500)));
        assertTrue(until(() -> StandInNetwork.joinedChannels().contains("ch101") && "101".equals(SdkRuntime.requireRtc().currentRoom)));
        // With no feed page's view, the first frame is drawn into a view of the container (RTC's root view).
        live.rtc.RtcController rtc = SdkRuntime.requireRtc();
        assertTrue(heard("\"event\":\"rtc_first_frame\"", "\"roomId\":\"101\""));
        android.view.ViewParent drawn = rtc.remoteView != null ? rtc.remoteView.getParent() : null;
        while (drawn != null && drawn != fragment.getView()) drawn = drawn.getParent();
        assertTrue(rtc.canvasBound && drawn != null);

        // The room already shown and playing: only IM is joined again.
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", pool("101")));
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "101"));
        assertTrue(inRoom("101"));
        until(() -> SdkRuntime.requireRtc().playing);
        assertEquals("0 already_in_room {\"roomId\":\"101\",\"rtcUpgradedInPlace\":true}", dispatch("live_joinRoom", join));
    }

    @Test
    public void aRefusedEntryLeavesTheRoomOnItsErrorScreenWithNothingPlaying() throws Exception {
        // 999 is in the page's pool but not in the backend, which answers its enter with 404.
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "101").put("feedContext", "discover_feed").put("rooms", pool("101", "999")));
        live.rtc.RtcController rtc = SdkRuntime.requireRtc();
        assertTrue(inRoom("101") && until(() -> "101".equals(rtc.currentRoom) && rtc.firstFrameSeen));
        assertEquals("0 accepted {\"roomId\":\"999\"}", dispatch("live_seamlessEnter", new JSONObject().put("roomId", "999")));
        assertTrue(heard("\"event\":\"live_enter_failed\"", "{\"message\":\"room not found\"}"));
        assertTrue(heard("live_mode_changed", "\"overlay\":\"ERROR\"", "\"roomId\":\"999\"", "\"playing\":false", "\"errorMessage\":\"room not found\""));
        JSONObject state = new JSONObject(dispatch("live_getContainerState", new JSONObject()).substring("0 success ".length()));
        assertFalse(state.has("session"));
        assertFalse(state.getJSONObject("capabilities").getBoolean("chat"));
        // The page's state and RTC agree: 101 no longer plays under 999's error screen.
        assertFalse(state.getBoolean("playing"));
        assertEquals(null, rtc.currentRoom);
        assertFalse(StandInNetwork.joinedChannels().contains("ch101"));
    }

    @Test
    public void anIdNoPageHoldsIsEnteredThroughTheBackend() throws Exception {
        server.addRoom(room("104", false));
        StandInNetwork.publish("ch104", 500);
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "102").put("feedContext", "discover_feed").put("rooms", pool("101", "102", "103")));
        assertTrue(inRoom("102"));
        // An id the backend does not know is refused as any other entry; one it knows is entered, chat and stream.
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "998"));
        assertTrue(heard("\"event\":\"live_enter_failed\"", "{\"message\":\"room not found\"}"));
        long joined = SdkRuntime.currentIm().getClient().snapshot.generation;
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "104"));
        assertTrue(inRoom("104") && chatJoined("chat-104", joined));
        assertTrue(heard("live_mode_changed", "\"mode\":\"ROOM\"", "\"roomId\":\"104\"", "\"chat\":true"));
        live.rtc.RtcController rtc = SdkRuntime.requireRtc();
        assertTrue(until(() -> "104".equals(rtc.currentRoom) && rtc.firstFrameSeen));
        // Its page shows the video the enter's session plays.
        livefeed.CvOverlayView page = fragment.feedController.feedPager.pageViews[1];
        assertTrue(until(() -> page.textureReady && page.texture.getAlpha() == 1f));
        // An enter the backend answers with another room id: the room shown is entered under that
        // id, and the page's chat connect for it joins.
        server.addRoom(room("105", false).put("resolved_room_id", 205));
        dispatch("live_seamlessEnter", new JSONObject().put("roomId", "105"));
        assertTrue(until(() -> coordinator.state == LiveMode.ROOM && coordinator.session != null && "205".equals(coordinator.session.roomId)
                && "105".equals(fragment.feedController.currentRoom().roomId)));
        LiveEnterSession session = coordinator.session;
        JSONObject connect = new JSONObject().put("accountId", SdkRuntime.requireAuth().buildSessionPayload().optString("accountSessionId"))
                .put("roomId", "205").put("sessionId", session.sessionId).put("playbackSessionId", session.playbackSessionId)
                .put("im", new JSONObject().put("user_id", session.imUserId).put("token", session.imToken)
                        .put("chatroom_id", session.imChannel).put("expire_at", session.imExpireAt));
        assertEquals("0 success {\"joined\":true}", dispatch("live_connectChat", connect));
    }

    // Another chat user sends a live message to the room's chat through the stand-in: the page gets it.
    private boolean relayed(String chatRoom, String id) throws InterruptedException {
        ChatClient.getInstance().chatManager().sendMessage(ImPageEventsTest.message(chatRoom, id, "chat",
                Map.of("payload", "{\"content\":\"hi\"}")));
        return heard("\"event\":\"im_message\"", "\"messageId\":\"" + id + "\"", "\"isHistory\":false");
    }

    // The chat client is in chatRoom through a join newer than generation `after`.
    private boolean chatJoined(String chatRoom, long after) throws InterruptedException {
        return until(() -> SdkRuntime.currentIm().getClient().snapshot.generation > after
                && chatRoom.equals(SdkRuntime.currentIm().getClient().snapshot.joinedRoomId));
    }

    @Test
    public void roomChatStaysJoinedOverReEntryAndConnectChatJoinsOnlyTheCurrentRoom() throws Exception {
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", pool("101", "102", "103")));
        // An entry and a re-entry of the same room: each time both live messages reach the page.
        // Each enter's chat join lands before its session is applied, so the new session is awaited too.
        for (String entry : new String[] {"a", "b"}) {
            long joined = SdkRuntime.currentIm().getClient().snapshot.generation;
            LiveEnterSession before = coordinator.session;
            dispatch("live_seamlessEnter", new JSONObject().put("roomId", "102"));
            assertTrue(until(() -> coordinator.session != before) && inRoom("102") && chatJoined("chat-102", joined));
            assertTrue(relayed("chat-102", entry + 1));
            assertTrue(relayed("chat-102", entry + 2));
        }
        // live_connectChat with the room session's own IM credentials joins its chat room again;
        // one for another room is refused.
        LiveEnterSession session = coordinator.session;
        JSONObject connect = new JSONObject().put("accountId", SdkRuntime.requireAuth().buildSessionPayload().optString("accountSessionId"))
                .put("roomId", session.roomId).put("sessionId", session.sessionId).put("playbackSessionId", session.playbackSessionId)
                .put("im", new JSONObject().put("user_id", session.imUserId).put("token", session.imToken)
                        .put("chatroom_id", session.imChannel).put("expire_at", session.imExpireAt));
        long joined = SdkRuntime.currentIm().getClient().snapshot.generation;
        assertEquals("0 success {\"joined\":true}", dispatch("live_connectChat", connect));
        assertTrue(chatJoined("chat-102", joined) && relayed("chat-102", "c1"));
        assertEquals("500 chat session changed null", dispatch("live_connectChat", connect.put("roomId", "103")));
        // A chat room that the service refuses (IM code 704) is answered as not joined.
        ChatClient.getInstance().chatroomManager().refused.put("chat-refused-102", 704);
        connect.put("roomId", "102").getJSONObject("im").put("chatroom_id", "chat-refused-102");
        assertEquals("0 success {\"joined\":false}", dispatch("live_connectChat", connect));
        // The logged-in chat client was never logged in again: the page never saw it connecting as its user.
        assertFalse(events.stream().anyMatch(e -> e.contains("\"account\":\"connecting\"") && !e.contains("\"userId\":null")));
    }
}
