package live.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.feed.RoomFeedController;
import app.live.capture.PageRoute;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.StandInNetwork;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The page's remote gates and the feed's warm rooms, through the bridge, against the RTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtcGateActionsTest {
    private BackendServer server;
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(2);
        server.registerApp("feed-app", "feed-secret");
        for (String id : new String[] {"101", "102", "103"}) StandInNetwork.publish("ch" + id, 500);
        Properties pools = new Properties();
        pools.setProperty("production.enabled", "true");
        pools.setProperty("production.apiKey", BackendServer.API_KEY);
        pools.setProperty("production.entryPoints", server.entryUrl());
        DomainPoolEnvironments.override(pools);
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

    private static JSONObject room(String id) throws Exception {
        return new JSONObject().put("room_id", id).put("title", "Room " + id).put("cover", "/c/" + id + ".jpg")
                .put("nickname", "host" + id).put("rtc_channel", "ch" + id).put("rtc_token", "tok" + id)
                .put("host_uid", 500).put("rtc_host_uid", 500).put("is_live", true).put("paid", false);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(20);
            Thread.sleep(20);
        }
    }

    private void dispatch(String action, JSONObject params) throws Exception {
        new BridgeHost().dispatch(action, params, null, (code, message, data) -> replies.add(code + " " + message + " " + data));
        for (int i = 0; i < 3; i++) {
            StandInNetwork.drain();
            idle(100);
        }
    }

    private LiveContainerFragment feed(String start) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LiveContainerFragment fragment = LiveContainerFragment.newInstance(LiveTheme.DARK, false, PageRoute.HOME);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> !SdkRuntime.requireTokenStore().agoraAppId.isEmpty());
        RtcController rtc = SdkRuntime.requireRtc();
        rtc.logSink = msg -> {
            logs.add((String) msg);
            System.out.println("LOG " + msg);
            return kotlin.Unit.INSTANCE;
        };
        JSONArray rooms = new JSONArray().put(room("101")).put(room("102")).put(room("103"));
        for (int i = 0; i < 3; i++) server.addRoom(rooms.getJSONObject(i));
        dispatch("live_applyFeedPool", new JSONObject().put("startRoomId", start).put("rooms", rooms));
        waitFor(() -> start.equals(rtc.currentRoom) && rtc.firstFrameSeen);
        return fragment;
    }

    private String media(String room) {
        return String.join(",", StandInNetwork.media("ch" + room, 500));
    }

    @Test
    public void explore() throws Exception {
        LiveContainerFragment fragment = feed("101");
        RtcController rtc = SdkRuntime.requireRtc();
        System.out.println("STATE cur=" + rtc.currentRoom + " conn=" + rtc.rtcConnection + " m101=" + media("101") + " m102=" + media("102") + " ch=" + StandInNetwork.joinedChannels());
        waitFor(() -> io.agora.rtc2.StandInNetwork.joinedChannels().contains("ch102"));
        System.out.println("STATE2 m101=" + media("101") + " m102=" + media("102") + " ch=" + StandInNetwork.joinedChannels());
        String[][] steps = {
            {"live_setTicketAudioMuted", "{\"muted\":true,\"roomId\":\"101\"}"},
            {"live_setTicketAudioMuted", "{\"muted\":false,\"roomId\":\"101\"}"},
            {"live_setAccessBlocked", "{\"blocked\":true,\"roomId\":\"101\"}"},
            {"live_setAccessBlocked", "{\"blocked\":false,\"roomId\":\"101\"}"},
            {"live_muteRemote", "{\"mute\":true}"},
            {"live_muteRemote", "{\"mute\":false}"},
            {"live_setVideoMasked", "{\"masked\":true,\"roomId\":\"101\"}"},
            {"live_setVideoMasked", "{\"masked\":false,\"roomId\":\"101\"}"},
        };
        for (String[] s : steps) {
            dispatch(s[0], new JSONObject(s[1]));
            System.out.println("STEP " + s[0] + s[1] + " -> " + replies.get(replies.size() - 1) + " m101=" + media("101") + " m102=" + media("102") + " cur=" + rtc.currentRoom + " ticket=" + rtc.ticketRoom + " app=" + rtc.appAccessRoom + " paused=" + rtc.feedPaused + " shouldCover=" + rtc.shouldCover());
        }
        rtc.setInBackground(true); dispatch("x", new JSONObject());
        System.out.println("BG m101=" + media("101"));
        rtc.setInBackground(false); dispatch("x", new JSONObject());
        System.out.println("FG m101=" + media("101"));
        rtc.setH5Active(true); dispatch("x", new JSONObject());
        System.out.println("H5 m101=" + media("101"));
        rtc.setH5Active(false); dispatch("x", new JSONObject());
        System.out.println("noH5 m101=" + media("101"));
        dispatch("live_previewStop", new JSONObject());
        System.out.println("STOP " + replies.get(replies.size() - 1) + " cur=" + rtc.currentRoom + " ch=" + StandInNetwork.joinedChannels() + " suspended=" + rtc.suspended + " gate=" + rtc.gateEnabled);
    }

    static void touch(com.zb.live.sdk.feed.LiveFeedPager pager, float... ys) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == ys.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + i * 16L, action, 100f, ys[i], 0);
            pager.onTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void explore2() throws Exception {
        LiveContainerFragment fragment = feed("101");
        RtcController rtc = SdkRuntime.requireRtc();
        RoomFeedController feed = fragment.feedController;
        com.zb.live.sdk.feed.LiveFeedPager pager = feed.feedPager;
        waitFor(() -> StandInNetwork.joinedChannels().contains("ch102"));
        float h = pager.getHeight();
        int gen = rtc.joinGeneration.get();
        touch(pager, 400f, 390f, 400f - h * 0.30f, 400f - h * 0.30f);
        for (int i = 0; i < 5; i++) { StandInNetwork.drain(); idle(200); }
        System.out.println("SWIPE cur=" + rtc.currentRoom + " conn=" + rtc.rtcConnection + " gen " + gen + "->" + rtc.joinGeneration.get() + " ff=" + rtc.firstFrameSeen + " m101=" + media("101") + " m102=" + media("102") + " m103=" + media("103") + " ch=" + StandInNetwork.joinedChannels() + " app=" + rtc.appAccessRoom + " exCur=" + rtc.roomRegistry.currentRoom + " warm=" + rtc.roomRegistry.warmRoomIds()+ " page=" + shadowOf(fragment.webView).getLastEvaluatedJavascript());
        dispatch("live_setTicketAudioMuted", new JSONObject("{\"muted\":true,\"roomId\":\"102\"}"));
        System.out.println("T1 m102=" + media("102"));
        dispatch("live_setAccessBlocked", new JSONObject("{\"blocked\":false,\"roomId\":\"102\"}"));
        System.out.println("A0 m102=" + media("102"));
        dispatch("live_setTicketAudioMuted", new JSONObject("{\"muted\":false,\"roomId\":\"102\"}"));
        System.out.println("T0 m102=" + media("102"));
        dispatch("live_muteRemote", new JSONObject("{\"mute\":true}"));
        System.out.println("M1 m102=" + media("102"));
        dispatch("live_muteRemote", new JSONObject("{\"mute\":false}"));
        System.out.println("M0 m102=" + media("102"));
        rtc.setInBackground(true); dispatch("x", new JSONObject());
        System.out.println("BG m102=" + media("102"));
        rtc.setInBackground(false); dispatch("x", new JSONObject());
        System.out.println("FG m102=" + media("102"));
        // enter by tap
        app.bridge.SdkRuntime.getImClient();
        live.room.RoomCoordinator coordinator = SdkRuntime.getImClient();
        touch(pager, 400f, 400f);
        waitFor(() -> coordinator.session != null);
        for (int i = 0; i < 5; i++) { StandInNetwork.drain(); idle(200); }
        System.out.println("ENTER room=" + coordinator.session.roomId + " cur=" + rtc.currentRoom + " conn=" + rtc.rtcConnection + " m102=" + media("102") + " m103=" + media("103") + " ch=" + StandInNetwork.joinedChannels() + " app=" + rtc.appAccessRoom + " ticket=" + rtc.ticketRoom + " paused=" + rtc.feedPaused);
        touch(pager, 400f, 390f, 400f - h * 0.30f, 400f - h * 0.30f);
        waitFor(() -> coordinator.session != null && "103".equals(coordinator.session.roomId));
        for (int i = 0; i < 5; i++) { StandInNetwork.drain(); idle(200); }
        System.out.println("ENTER2 room=" + coordinator.session.roomId + " cur=" + rtc.currentRoom + " conn=" + rtc.rtcConnection + " m102=" + media("102") + " m103=" + media("103") + " ch=" + StandInNetwork.joinedChannels() + " app=" + rtc.appAccessRoom + " ticket=" + rtc.ticketRoom + " paused=" + rtc.feedPaused + " ff=" + rtc.firstFrameSeen);
    }
}
