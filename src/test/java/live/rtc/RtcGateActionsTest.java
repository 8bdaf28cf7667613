package live.rtc;

import static live.room.RoomFeedTest.pageEvents;
import static live.room.RoomFeedTest.touch;
import static live.room.RoomFeedTest.useBackend;
import static live.room.RoomFeedTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.live.capture.PageRoute;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;
import com.zb.live.sdk.feed.LiveFeedPager;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.StandInNetwork;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import live.room.RoomCoordinator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The page's remote gates on the room that plays, and a warm neighbour promoted when settled or entered. */
@RunWith(RobolectricTestRunner.class)
public class RtcGateActionsTest {
    private BackendServer server;
    private ActivityController<FragmentActivity> activity;
    private final List<String> replies = new ArrayList<>();

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
        RtcEngine.destroy();
        StandInNetwork.reset();
    }

    // The stand-in's callbacks, then the main looper.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++, shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))) StandInNetwork.drain();
    }

    private String dispatch(String action, String params) throws Exception {
        new BridgeHost().dispatch(action, new JSONObject(params), null, (code, message, data) -> replies.add(code + " " + message));
        settle();
        return replies.get(replies.size() - 1);
    }

    // What the room's connections let through from its host: "av", "v" or "-" (nothing) each.
    private static String media(String room) {
        return String.join(",", StandInNetwork.media("ch" + room, 500));
    }

    // A container after login, with a feed of three live rooms (also on the backend) settled on 101.
    private LiveContainerFragment feed() throws Exception {
        server = BackendServer.start(2);
        server.registerApp("feed-app", "feed-secret");
        useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("feed-app", "host-" + System.nanoTime(), "feed-secret", false, null, null, "https://h5-sdk.example"));
        JSONArray rooms = new JSONArray();
        for (String id : new String[] {"101", "102", "103"}) {
            StandInNetwork.publish("ch" + id, 500);
            rooms.put(new JSONObject().put("room_id", id).put("title", "Room " + id).put("rtc_channel", "ch" + id)
                    .put("rtc_token", "tok" + id).put("host_uid", 500).put("rtc_host_uid", 500).put("is_live", true));
            server.addRoom(rooms.getJSONObject(rooms.length() - 1));
        }
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        LiveContainerFragment fragment = LiveContainerFragment.newInstance(LiveTheme.DARK, false, PageRoute.HOME);
        activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> !SdkRuntime.requireTokenStore().agoraAppId.isEmpty());
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", "101").put("rooms", rooms).toString());
        RtcController rtc = SdkRuntime.requireRtc();
        waitFor(() -> "101".equals(rtc.currentRoom) && rtc.firstFrameSeen && rtc.isRoomRegistered("102"));
        return fragment;
    }

    // A gate that holds back audio and video: nothing gets through while it is on, both after.
    private static void held(String room, Runnable on, Runnable off) throws Exception {
        on.run();
        settle();
        assertEquals("-", media(room));
        off.run();
        settle();
        assertEquals("av", media(room));
    }

    // Within 600 ms of the main looper's clock: did the page hear the room's first frame?
    private static boolean pageHears(LiveContainerFragment fragment, String room) {
        return pageEvents(fragment.webView, 600).stream()
                .anyMatch(e -> e.contains("\"rtc_first_frame\"") && e.contains("\"roomId\":\"" + room + "\""));
    }

    // Each step: an action, its params, then what the room's connection lets through after it.
    private void gates(String room, String... steps) throws Exception {
        for (int i = 0; i < steps.length; i += 3) {
            assertEquals("0 success", dispatch(steps[i], steps[i + 1]));
            assertEquals(steps[i] + steps[i + 1], steps[i + 2], media(room));
        }
    }

    private static boolean masked(RtcController rtc) {
        return ViewDimmer.dimStates.get(rtc.remoteView) instanceof DimState dim && dim.dimmedForRemote;
    }

    @Test
    public void pageGatesTheRoomPlayingOnTheDefaultChannel() throws Exception {
        feed();
        RtcController rtc = SdkRuntime.requireRtc();
        // The feed preview holds the audio back (the access lock) until the page lifts the block;
        // a ticket for another room leaves this one alone.
        assertEquals("v", media("101"));
        gates("101", "live_setAccessBlocked", "{\"blocked\":false,\"roomId\":\"101\"}", "av",
                "live_setTicketAudioMuted", "{\"muted\":true,\"roomId\":\"101\"}", "v",
                "live_setTicketAudioMuted", "{\"muted\":false,\"roomId\":\"101\"}", "av",
                "live_setTicketAudioMuted", "{\"muted\":true,\"room_id\":\"102\"}", "av",
                "live_muteRemote", "{\"mute\":true}", "v",
                "live_muteRemote", "{\"mute\":false}", "av",
                "live_setVideoMasked", "{\"masked\":true,\"roomId\":\"101\"}", "av");
        // The mask dims the room's video (the pager's own dim of a page aside).
        assertTrue(masked(rtc));
        gates("101", "live_setVideoMasked", "{\"masked\":false,\"roomId\":\"101\"}", "av");
        assertTrue(!masked(rtc));
        // Background (the container stopped) and an H5 overlay hold back audio and video.
        held("101", () -> activity.pause().stop(), () -> activity.start().resume());
        held("101", () -> rtc.setH5Active(true), () -> rtc.setH5Active(false));
        // With the native feed, preview stop is the coordinator's: the room plays on.
        assertEquals("0 ignored_native_feed", dispatch("live_previewStop", "{}"));
        assertEquals("av", media("101"));
    }

    @Test
    public void preloadedNeighbourIsPromotedWhenSettledOrEnteredAndHearsTheGates() throws Exception {
        LiveContainerFragment fragment = feed();
        RtcController rtc = SdkRuntime.requireRtc();
        StandInNetwork.setCamera("ch103", 500, false);
        LiveFeedPager pager = fragment.feedController.feedPager;
        float h = pager.getHeight();
        int generation = rtc.joinGeneration.get();
        // The settled neighbour's warm connection becomes the primary one without a rejoin, and
        // the page hears its first frame.
        touch(pager, 400f, 390f, 400f - h * 0.3f, 400f - h * 0.3f);
        assertTrue(pageHears(fragment, "102"));
        assertEquals("102 ch102 " + generation, rtc.currentRoom + " " + rtc.rtcConnection.channelId + " " + rtc.joinGeneration.get());
        // The page's gates reach the promoted room's connection, and its audio comes back.
        settle();
        assertEquals("v", media("102"));
        gates("102", "live_setAccessBlocked", "{\"blocked\":false,\"roomId\":\"102\"}", "av",
                "live_setTicketAudioMuted", "{\"muted\":true,\"roomId\":\"102\"}", "v",
                "live_setTicketAudioMuted", "{\"muted\":false,\"roomId\":\"102\"}", "av");
        held("102", () -> activity.pause().stop(), () -> activity.start().resume());

        // Entered, then a settle in room mode on the warm 103 (its host's camera still off): it is
        // promoted and heard, 102 is not; its first frame after the promotion is the host's.
        RoomCoordinator coordinator = SdkRuntime.getImClient();
        touch(pager, 400f, 400f);
        waitFor(() -> coordinator.session != null && rtc.isRoomRegistered("103"));
        touch(pager, 400f, 390f, 400f - h * 0.3f, 400f - h * 0.3f);
        assertTrue(pageHears(fragment, "103"));
        waitFor(() -> coordinator.session != null && "103".equals(coordinator.session.roomId) && "av".equals(media("103")));
        assertEquals("ch103 av,v " + generation,
                rtc.rtcConnection.channelId + " " + media("103") + "," + media("102") + " " + rtc.joinGeneration.get());
        StandInNetwork.setCamera("ch103", 500, true);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(rtc.firstFrameSeen && rtc.streamActive && !rtc.hostLost);
    }
}
