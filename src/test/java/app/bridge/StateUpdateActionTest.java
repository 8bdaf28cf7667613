/*
 * Drives the three StateUpdateAction forms against a fresh ChatChannel: a sequenced state report,
 * a sequenced callback and a sequenced room switch. In each test the actions are invoked in order.
 * An action whose sequence number is lower than the one the channel already holds must leave the
 * channel unchanged.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.chat.ChatChannel;
import app.chat.ChatState;
import app.chat.JoinState;
import app.chatroom.ConnectionStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateUpdateActionTest {
    @Test
    public void anOlderStateReportIsDropped() {
        ChatChannel channel = new ChatChannel();
        new StateUpdateAction(1, 5L, channel, new ChatState(ConnectionStatus.CONNECTED, "u1")).invoke();
        // Sequence 4 is below the stored 5, so this DISCONNECTED report with a null account must
        // not overwrite the state or the account.
        new StateUpdateAction(1, 4L, channel, new ChatState(ConnectionStatus.DISCONNECTED, null)).invoke();
        assertEquals(5L, channel.stateSeq);
        assertEquals(ConnectionStatus.CONNECTED, channel.connectionState);
        assertEquals("u1", channel.account);
    }

    @Test
    public void aCallbackRunsOnlyWhileItIsTheLatest() {
        ChatChannel channel = new ChatChannel();
        // With callbackSeq at 2, the action tagged 1 is stale and skipped while the one tagged 2
        // runs, giving exactly one run.
        channel.callbackSeq = 2L;
        int[] runs = new int[1];
        kotlin.jvm.functions.Function0<kotlin.Unit> action = () -> {
            runs[0]++;
            return kotlin.Unit.INSTANCE;
        };
        new StateUpdateAction(1L, channel, action).invoke();
        new StateUpdateAction(2L, channel, action).invoke();
        assertEquals(1, runs[0]);
    }

    @Test
    public void aRoomSwitchWithoutAnAccountWaitsAndOlderSwitchesAreRejected() {
        ChatChannel channel = new ChatChannel();
        // No account has been reported on this channel. The switch records room-a but parks in
        // WAITING_FOR_ACCOUNT, the generation becomes 1 and history is marked unsynced.
        new StateUpdateAction(3, 7L, channel, "room-a").invoke();
        assertEquals("room-a", channel.roomId);
        assertEquals(JoinState.WAITING_FOR_ACCOUNT, channel.joinState);
        assertEquals(1L, channel.roomGeneration);
        assertFalse(channel.historySynced);
        // Sequence 6 is below 7, so room-b neither replaces the room nor is kept as pending.
        new StateUpdateAction(3, 6L, channel, "room-b").invoke();
        assertEquals("room-a", channel.roomId);
        assertNull(channel.pendingRoomId);
    }
}
