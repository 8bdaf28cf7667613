/*
 * Drives whole calls from a LiveContainerActivity page. A call_start sent over the bridge launches
 * TorlanoCallActivity with a pending CallSession. The session rings with a ring-back tone, the
 * server answers, and the session joins the channel in StandInNetwork. Peer events then reach the
 * call page as call_state, and a hang-up plays the end tone. One server is shared by all tests and
 * reset per test only where @Before does it; await advances the main looper and drains
 * StandInNetwork together so that work from both sides moves forward. Other cases cover a refused
 * start, a screen that never opens, hang-ups that fail and are retried, and a hang-up sent before
 * the call exists.
 */
package com.zb.live.sdk.torlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.os.Looper;

import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.torlano.call.CallSession;
import backend.BackendServer;
import live.room.RoomFeedTest;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerActivity;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.R;
import io.agora.rtc2.StandInNetwork;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * A video call as a user makes it from the container page: call_start over the bridge, the call
 * screen with the handed session, the anchor answering on the backend stand-in, the peer joining
 * over the Agora stand-in, call_state on the page, hang-up and the end tone; the precheck refusal,
 * the launch timeout, the hang-up retries and a hang-up while the call is being made.
 */
@RunWith(RobolectricTestRunner.class)
public class TorlanoCallFlowTest {
    /** One backend for the class: the SDK keeps its domains for the process. */
    private static BackendServer server;
    /**
     * The container page on which each test issues its bridge actions.
     */
    private LiveContainerActivity page;
    /**
     * Bridge dispatcher used to send call_start without going through the page's web view.
     */
    private final BridgeHost host = new BridgeHost();
    /**
     * Reply text for each call_start, as code and message. It is thread-safe because replies can
     * be added from another thread.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();

    @Before
    public void initialize() throws Exception {
        // Started once and kept in the static field, so later tests reuse the same server and its
        // call ids keep counting up.
        if (server == null) {
            server = BackendServer.start(1);
            server.registerApp("call-app", "call-secret");
        }
        RoomFeedTest.useBackend(server);
        // A validated default network (HTTP waits for one), and sounds the media player can open.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // SDK requests wait for a validated default network, so the active network is given
        // internet and validated capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Every sound reports an 800 ms length and no preparation delay, so the ring-back and end
        // tones can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("call-app", "host-7", "call-secret", false, null, null, "https://h5-sdk.example"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveContainerActivity.class).putExtra("extra_theme", "DARK");
        page = Robolectric.buildActivity(LiveContainerActivity.class, intent).setup().get();
        // These static fields outlive an activity, so they are reset to stop one test's call
        // leaking into the next.
        TorlanoCallActivity.callStarted = false;
        TorlanoCallActivity.currentActivity.clear();
        StandInNetwork.reset();
    }

    @AfterClass
    public static void close() {
        DomainPoolEnvironments.override(null);
        server.close();
    }

    /**
     * Loops until the condition holds, failing after 40 seconds of real time with the server's
     * request log. Each round moves the main looper 100 ms forward, delivers pending
     * StandInNetwork events and sleeps briefly for background threads.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; requests " + server.requests(), System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StandInNetwork.drain();
            Thread.sleep(10);
        }
        // What the engine's thread posted on its way to the condition reaches the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first reply that arrives after this dispatch. It is taken by index, so earlier
     * replies in the list are ignored.
     */
    private String callStart(String params) throws Exception {
        int before = replies.size();
        host.dispatch("call_start", new JSONObject(params), null, (code, message, data) -> replies.add(code + " " + message));
        await("call_start reply", () -> replies.size() > before);
        return replies.get(before);
    }

    private ActivityController<TorlanoCallActivity> callScreen;

    /**
     * Goes through the activities the page has started, skipping others, and builds the call
     * screen from the first TorlanoCallActivity intent. The controller is kept so a test can later
     * destroy that screen.
     */
    private TorlanoCallActivity openCallScreen() {
        for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(TorlanoCallActivity.class.getName())) {
                return (callScreen = Robolectric.buildActivity(TorlanoCallActivity.class, i).setup()).get();
            }
        }
        throw new AssertionError("call screen not started");
    }

    // The page's reply, which may come after other events: each script is looked at as it runs.
    private static String pageAction(TorlanoCallActivity activity, String action) throws InterruptedException {
        // The script that was already there is recorded, so it is not mistaken for the reply.
        String last = shadowOf(activity.web).getLastEvaluatedJavascript();
        activity.bridge.postMessage("{\"action\":\"" + action + "\",\"callbackId\":\"p1\",\"params\":{}}");
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; ) {
            // Runs one main-looper task at a time, so a reply followed by later events is not lost
            // under those events. The loop only sleeps when there is nothing to run.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            String now = shadowOf(activity.web).getLastEvaluatedJavascript();
            if (now != last && now.contains("\"callbackId\":\"p1\"")) return now;
            last = now;
        }
        // After 20 seconds it returns whatever script ran last, so the caller's assertion reports
        // it.
        return last;
    }

    /**
     * Sets up a video call that has been answered and joined: it starts the call, opens the
     * screen, waits for ringing with the ring-back tone playing, has the server answer, and waits
     * until the session is active with an RTC session.
     */
    private TorlanoCallActivity activeCall() throws Exception {
        assertEquals("0 ok", callStart("{\"anchorId\":\"42\",\"kind\":\"video\",\"peer_nickname\":\"Ann\"}"));
        TorlanoCallActivity activity = openCallScreen();
        CallSession session = activity.session;
        // The session is read from the screen, not from a static field, because the screen is
        // handed it on launch.
        await("the call ringing", () -> "ringing".equals(session.phase));
        assertTrue(activity.stateTracker.delayedPlayer.ringing);
        await("the ring-back tone", () -> activity.stateTracker.delayedPlayer.player != null
                && activity.stateTracker.delayedPlayer.player.mediaPlayer != null
                && activity.stateTracker.delayedPlayer.player.mediaPlayer.isPlaying());
        // The ringing phase plays the ring-back resource through the delayed player and not some
        // other tone.
        assertEquals(R.raw.call_ringback, activity.stateTracker.delayedPlayer.player.rawResId);
        server.answerCall(session.callId);
        await("the call active and joined", () -> "active".equals(session.phase) && session.rtcSession != null);
        return activity;
    }

    @Test
    public void videoCallFromTheContainerPage() throws Exception {
        TorlanoCallActivity activity = activeCall();
        CallSession session = activity.session;
        // The channel and uids come from the server's record of the call, so the join is checked
        // against what the backend handed out.
        JSONObject rtc = server.calls().get(session.callId).getJSONObject("rtc");
        assertTrue(StandInNetwork.joinedChannels().contains(rtc.getString("channel")));
        assertTrue(StandInNetwork.broadcasters(rtc.getString("channel")).contains(rtc.getInt("uid")));

        StandInNetwork.publish(rtc.getString("channel"), rtc.getInt("peer_uid"));
        // Waits on session.peerMuted as the sign that the peer published in the channel has been
        // seen.
        await("the peer in the call", () -> session.peerMuted);
        String event = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("call_state") && event.contains("\"peerPresent\":true"));

        StandInNetwork.setCamera(rtc.getString("channel"), rtc.getInt("peer_uid"), false);
        await("the peer camera off", () -> session.peerCameraOff);

        // The hang-up is sent the way the page sends it, through the screen's bridge, and must be
        // answered with code 0.
        assertTrue(pageAction(activity, "call_hangup").contains("\"code\":0"));
        await("the call ended", session::isEnded);
        assertEquals("ended", server.calls().get(session.callId).getString("state"));
        assertFalse(StandInNetwork.joinedChannels().contains(rtc.getString("channel")));
        assertNotNull(activity.stateTracker.player);
        assertEquals(R.raw.call_end, activity.stateTracker.player.rawResId);
        await("the end tone", () -> activity.stateTracker.player.mediaPlayer.isPlaying());
        // Once the end tone starts, the delayed ring-back player is cleared.
        assertEquals(null, activity.stateTracker.delayedPlayer.player);

        // The screen closes: the container starts the next call (the launcher takes only an activity).
        callScreen.pause().stop().destroy();
        assertEquals("0 ok", callStart("{\"anchorId\":\"42\",\"kind\":\"voice\"}"));
    }

    @Test
    public void hangingUpWhileTheCallIsPlacedHangsUpTheCallItMakes() throws Exception {
        assertEquals("0 ok", callStart("{\"anchorId\":\"42\",\"kind\":\"voice\"}"));
        // The network drops, so the request that makes the call waits until it is back.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        ConnectivityManager.NetworkCallback callback = SdkRuntime.INSTANCE.getNetworkCallback();
        callback.onLost(network);
        // The call this request creates is expected to get the next id in the server's sequence.
        String id = "c" + (server.calls().size() + 1);
        TorlanoCallActivity activity = openCallScreen();
        assertTrue(pageAction(activity, "call_hangup").contains("\"code\":0"));
        assertTrue(activity.session.isEnded());
        callScreen.pause().stop().destroy();
        // Both callbacks are sent because the SDK waits for a validated network, not only for one
        // that is available.
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network));
        await("the call made and hung up", () -> server.calls().containsKey(id) && !"ringing".equals(server.calls().get(id).optString("state")));
        // The call created after the hang-up must be cancelled by the SDK, not left ringing.
        assertEquals("cancelled", server.calls().get(id).optString("state"));
    }

    @Test
    public void aBusyAnchorIsRefusedWithTheApiCode() throws Exception {
        server.setAnchorBusy("42", true);
        // The busy code and message from the server reach the page's call_start reply unchanged.
        assertEquals("7001 主播忙，请稍后再拨", callStart("{\"anchorId\":\"42\",\"kind\":\"voice\"}"));
        assertFalse(TorlanoCallActivity.callStarted);
    }

    @Test
    public void aScreenThatNeverOpensReleasesTheSessionAfter10s() throws Exception {
        assertEquals("0 ok", callStart("{\"anchorId\":\"42\",\"kind\":\"voice\"}"));
        CallSession session = TorlanoCallActivity.pendingSession;
        assertNotNull(session);
        // Ten seconds of looper time, with no screen opened, trigger the release of the pending
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(session.released);
        assertNull(TorlanoCallActivity.pendingSession);
        assertFalse(TorlanoCallActivity.callStarted);
    }

    @Test
    public void endingFromTheDialogRetriesTheHangUp() throws Exception {
        TorlanoCallActivity activity = activeCall();
        CallSession session = activity.session;
        // The server fails the next two hang-ups, so the one that ends the call is the third try.
        server.failHangups(2);
        activity.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the call ended", session::isEnded);
        String hangup = "POST /room/api/v1/calls/" + session.callId + "/hangup";
        // Three requests: two failures and the one that succeeds.
        assertEquals(3, server.requests().stream().filter(hangup::equals).count());
        assertEquals("ended", server.calls().get(session.callId).getString("state"));
    }

    @Test
    public void aPageHangUpThatFailsOnceIsRetriedAndEndsWithNoError() throws Exception {
        TorlanoCallActivity activity = activeCall();
        server.failHangups(1);
        assertTrue(pageAction(activity, "call_hangup").contains("\"code\":0"));
        await("the call ended", activity.session::isEnded);
        assertEquals("ended", server.calls().get(activity.session.callId).optString("state"));
        String hangup = "POST /room/api/v1/calls/" + activity.session.callId + "/hangup";
        // Two requests: one failure and the retry that succeeds. The page still gets phase ended
        // with a null error.
        assertEquals(2, server.requests().stream().filter(hangup::equals).count());
        String state = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(state, state.contains("call_state") && state.contains("\"phase\":\"ended\"") && state.contains("\"error\":null"));
    }
}
