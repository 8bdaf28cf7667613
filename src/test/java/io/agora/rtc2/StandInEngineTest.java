package io.agora.rtc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import io.agora.rtc2.video.VideoCanvas;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Agora stand-in answers through its handler as an engine does. */
@RunWith(RobolectricTestRunner.class)
public class StandInEngineTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
        @Override public void onJoinChannelSuccess(String channel, int uid, int elapsed) { events.add("joined " + channel); }
        @Override public void onUserJoined(int uid, int elapsed) { events.add("user " + uid); }
        @Override public void onFirstRemoteVideoFrame(int uid, int w, int h, int elapsed) { events.add("frame " + uid); }
        @Override public void onUserOffline(int uid, int reason) { events.add("offline " + uid); }
        @Override public void onTokenPrivilegeWillExpire(String token) { events.add("expiring " + token); }
        @Override public void onRequestToken() { events.add("token"); }
        @Override public void onLeaveChannel(RtcStats stats) { events.add("left"); }
    };

    @After
    public void tearDown() {
        RtcEngine.destroy();
        StandInNetwork.reset();
    }

    private RtcEngine engine() {
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = RuntimeEnvironment.getApplication();
        config.mAppId = "app";
        config.mEventHandler = handler;
        return RtcEngine.create(config);
    }

    @Test
    public void audienceSeesHostJoinFirstFrameTokenExpiryAndLeave() throws Exception {
        StandInNetwork.publish("ch1", 42);
        RtcEngine engine = engine();
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = 2;
        assertEquals(0, engine.joinChannel("t1", "ch1", 0, options));
        assertEquals(-17, engine.joinChannel("t1", "ch1", 0, options));
        StandInNetwork.drain();
        assertEquals(List.of("joined ch1", "user 42"), events);

        // The first frame comes once a canvas is set for the host, and only once.
        assertEquals(0, engine.setupRemoteVideo(new VideoCanvas(new View(RuntimeEnvironment.getApplication()), 1, 42)));
        engine.updateChannelMediaOptions(new ChannelMediaOptions());
        StandInNetwork.drain();
        assertEquals("frame 42", events.get(2));
        assertEquals(3, events.size());

        assertEquals(0, engine.renewToken("t2"));
        StandInNetwork.expireToken("ch1", true);
        StandInNetwork.unpublish("ch1", 42);
        engine.leaveChannel();
        StandInNetwork.drain();
        assertEquals(List.of("expiring t2", "token", "offline 42", "left"), events.subList(3, 7));
        assertTrue(StandInNetwork.joinedChannels().isEmpty());
    }

    @Test
    public void broadcasterIsSeenByAnExConnectionAndDestroyEndsTheEngine() throws Exception {
        RtcEngineEx engine = (RtcEngineEx) engine();
        ChannelMediaOptions host = new ChannelMediaOptions();
        host.clientRoleType = 1;
        host.publishCameraTrack = true;
        engine.enableVideo();
        assertEquals(0, engine.joinChannel("t", "live", 7, host));
        assertEquals(List.of(7), List.copyOf(StandInNetwork.broadcasters("live")));

        List<String> exEvents = new CopyOnWriteArrayList<>();
        RtcConnection connection = new RtcConnection("live", 9);
        assertEquals(0, engine.joinChannelEx("t", connection, new ChannelMediaOptions(), new IRtcEngineEventHandler() {
            @Override public void onUserJoined(int uid, int elapsed) { exEvents.add("user " + uid); }
        }));
        assertEquals(-2, engine.adjustUserPlaybackSignalVolumeEx(7, 101, connection));
        StandInNetwork.drain();
        assertEquals(List.of("user 7"), exEvents);

        RtcEngine.destroy();
        assertNotEquals(0, engine.joinChannel("t", "other", 1, host));
        assertTrue(StandInNetwork.broadcasters("live").isEmpty());
    }
}
