/*
 * Checks RtcController's audience path under Robolectric. Each test builds a controller whose log
 * sink collects messages and which has a TextureView, with host uid 500 published on ch1 in
 * StandInNetwork. It then drives joins, gates, preloads and promotions, and settles by alternately
 * draining StandInNetwork and idling the main looper. Assertions read controller fields, log-line
 * prefixes and the channels StandInNetwork reports as joined; tearDown clears the static engine
 * and network state between tests.
 */
package live.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.TextureView;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.StandInNetwork;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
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
    /**
     * A copy-on-write list lets logged() and the stream filters iterate it while other threads,
     * such as the promotion thread in the last test, may still append.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private RtcController controller;

    @Before
    public void setUp() {
        controller = new RtcController(RuntimeEnvironment.getApplication());
        // logSink takes a Kotlin function, so the lambda must return Unit.INSTANCE; the cast
        // assumes every message passed to it is a String.
        controller.logSink = msg -> {
            logs.add((String) msg);
            return Unit.INSTANCE;
        };
        controller.externalView = new TextureView(RuntimeEnvironment.getApplication());
        // The host's stream exists before any join, which the first-frame and uidMatch assertions
        // depend on.
        StandInNetwork.publish("ch1", 500);
    }

    @After
    public void tearDown() {
        // Both are static, so without these the next test would inherit this test's engine and
        // published channels.
        RtcEngine.destroy();
        StandInNetwork.reset();
    }

    // Engine callbacks arrive on the stand-in's thread and are handled on the main looper.
    private void settle() throws InterruptedException {
        // A callback handled on the main looper can start more engine work whose callbacks need
        // another drain; four passes leave room for such chains.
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
        // The second argument, 500, becomes remoteUid, and the last one is the app id.
        controller.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        assertTrue(controller.engineReady);
        assertEquals("room1", controller.currentRoom);
        assertEquals(500, controller.remoteUid);
        assertTrue(controller.streamActive);
        assertTrue(controller.firstFrameSeen);
        assertTrue(logged("RTC_CANVAS_BIND path=primary room=room1 uidMatch=1"));
        // joinedChannels is compared as a set at the end of the file; copying it into a list equal
        // to [ch1] proves exactly one channel was joined.
        assertEquals(List.of("ch1"), List.copyOf(StandInNetwork.joinedChannels()));
    }

    @Test
    public void blankAppIdOrCredentialsJoinNothing() throws Exception {
        // A whitespace-only app id and an empty token are both rejected before any engine is
        // created, so engine stays null.
        controller.joinRoom(1001, 500, "room1", "ch1", "token", " ");
        controller.joinRoom(1001, 500, "room1", "ch1", "", "app");
        settle();
        assertNull(controller.engine);
        assertTrue(StandInNetwork.joinedChannels().isEmpty());
    }

    @Test
    public void ticketRoomHoldsBackAudioButNotVideo() throws Exception {
        // Turned on before the join, so the gate logged at join time already holds audio back
        // (audio=1) while video passes (video=0).
        controller.setTicketAudio("room1", true);
        controller.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("RTC_REMOTE_GATE reason=joined audio=1 video=0")
                && l.contains("ticketAudio=1")));
        controller.setTicketAudio("room1", false);
        // No settle here: the ticket gate must be the very last log line straight after
        // setTicketAudio returns.
        assertTrue(logs.get(logs.size() - 1).startsWith("RTC_REMOTE_GATE reason=ticket audio=0 video=0"));
    }

    @Test
    public void hostLeavingIsAStreamLossOnce() throws Exception {
        controller.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        StandInNetwork.unpublish("ch1", 500);
        settle();
        assertFalse(controller.streamActive);
        assertTrue(controller.hostLost);
        // Four settle passes run after the unpublish, yet the loss is logged only once.
        assertEquals(1, logs.stream().filter(l -> l.startsWith("RTC_STREAM_LOST room=room1")).count());
    }

    @Test
    public void staleJoinIsDropped() throws Exception {
        // Each call advances the generation, so `stale` is one behind the current one and the
        // action built with it must leave no room and no engine.
        int stale = controller.nextJoinGeneration();
        controller.nextJoinGeneration();
        new StartAudienceAction(stale, controller, "app", "ch1", "token", "room1", 500, 1001).invoke();
        settle();
        assertNull(controller.currentRoom);
        assertNull(controller.engine);
    }

    @Test
    public void preloadedRoomIsPromotedWithoutARejoin() throws Exception {
        controller.joinRoom(1001, 500, "room1", "ch1", "token", "app");
        settle();
        StandInNetwork.publish("ch2", 600);
        TextureView warm = new TextureView(RuntimeEnvironment.getApplication());
        controller.runOnMain(new rtc.PreloadCommand(controller, "room2", warm, "app", 1002, "ch2", "token2", 600));
        settle();
        RtcSlot slot = controller.roomRegistry.slots.get("room2");
        assertEquals(JoinState.JOINED, slot.joinState);
        assertTrue(slot.firstFrameReported);
        assertEquals(600, slot.uid);

        // Promotion reuses the warm slot: ch1 stays joined beside ch2 instead of being left and
        // rejoined.
        assertTrue(controller.promoteToHost("room2"));
        assertEquals("room2", controller.currentRoom);
        assertEquals("ch2", controller.currentChannel);
        assertEquals(600, controller.remoteUid);
        assertTrue(controller.firstFrameSeen);
        assertNotNull(controller.rtcConnection);
        assertEquals(Set.of("ch1", "ch2"), StandInNetwork.joinedChannels());

        // From another thread the promotion is awaited on the main thread, so its result is true.
        StandInNetwork.publish("ch3", 700);
        TextureView third = new TextureView(RuntimeEnvironment.getApplication());
        controller.runOnMain(new rtc.PreloadCommand(controller, "room3", third, "app", 1003, "ch3", "token3", 700));
        settle();
        FutureTask<Boolean> promotion = new FutureTask<>(() -> controller.promoteToHost("room3"));
        new Thread(promotion).start();
        // The promotion thread waits on work posted to the main looper, which Robolectric runs
        // only when idled, so this loop is what lets the future complete.
        while (!promotion.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(promotion.get());
        assertEquals("room3", controller.currentRoom);
    }
}
