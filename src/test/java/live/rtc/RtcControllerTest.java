package live.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.TextureView;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.StandInNetwork;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audience playback through the Agora stand-in: join, the host's first frame, the gates, stream loss. */
@RunWith(RobolectricTestRunner.class)
public class RtcControllerTest {
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private RtcController rtc;

    @Before
    public void setUp() {
        rtc = new RtcController(RuntimeEnvironment.getApplication());
        rtc.logSink = msg -> {
            logs.add((String) msg);
            return Unit.INSTANCE;
        };
        rtc.externalView = new TextureView(RuntimeEnvironment.getApplication());
        StandInNetwork.publish("ch1", 500);
    }

    @After
    public void tearDown() {
        RtcEngine.destroy();
        StandInNetwork.reset();
    }

    // Engine callbacks arrive on the stand-in's thread and are handled on the main looper.
    private void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            StandInNetwork.drain();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean logged(String prefix) {
        return logs.stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    public void joinsAsAudienceAndReportsTheHostsFirstFrame() throws Exception {
        rtc.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        assertTrue(rtc.engineReady);
        assertEquals("room1", rtc.currentRoom);
        assertEquals(500, rtc.remoteUid);
        assertTrue(rtc.streamActive);
        assertTrue(rtc.firstFrameSeen);
        assertTrue(logged("RTC_CANVAS_BIND path=primary room=room1 uidMatch=1"));
        assertEquals(List.of("ch1"), List.copyOf(StandInNetwork.joinedChannels()));
    }

    @Test
    public void blankAppIdOrCredentialsJoinNothing() throws Exception {
        rtc.joinRoom(1001, 500, "room1", "ch1", "token", " ");
        rtc.joinRoom(1001, 500, "room1", "ch1", "", "app");
        settle();
        assertNull(rtc.engine);
        assertTrue(StandInNetwork.joinedChannels().isEmpty());
    }

    @Test
    public void ticketRoomHoldsBackAudioButNotVideo() throws Exception {
        rtc.setTicketAudio("room1", true);
        rtc.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("RTC_REMOTE_GATE reason=joined audio=1 video=0")
                && l.contains("ticketAudio=1")));
        rtc.setTicketAudio("room1", false);
        assertTrue(logs.get(logs.size() - 1).startsWith("RTC_REMOTE_GATE reason=ticket audio=0 video=0"));
    }

    @Test
    public void hostLeavingIsAStreamLossOnce() throws Exception {
        rtc.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        StandInNetwork.unpublish("ch1", 500);
        settle();
        assertFalse(rtc.streamActive);
        assertTrue(rtc.hostLost);
        assertEquals(1, logs.stream().filter(l -> l.startsWith("RTC_STREAM_LOST room=room1")).count());
    }

    @Test
    public void staleJoinIsDropped() throws Exception {
        int stale = rtc.nextJoinGeneration();
        rtc.nextJoinGeneration();
        new StartAudienceAction(stale, rtc, "app", "ch1", "token", "room1", 500, 1001).invoke();
        settle();
        assertNull(rtc.currentRoom);
        assertNull(rtc.engine);
    }
}
