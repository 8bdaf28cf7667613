/*
 * Runs an ImManager's ImRoomState engine against ChatClient. Each test logs in as u1 and joins a
 * room in one posted block, then polls until the snapshot reports JOINED. The tests check the
 * published RoomState, dedup by room and message id, the token-expiry handler with renewal, and
 * the history fetch on join. tearDown releases the manager and logs the shared client out.
 */
package app.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static app.chatroom.ImPageFixture.await;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatMessage;
import io.agora.chat.CustomMessageBody;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IM engine against the in-memory Agora Chat stand-in: login, join, relay rules, token expiry. */
@RunWith(RobolectricTestRunner.class)
public class ImRoomStateTest {
    private ImManager im;

    @After
    public void tearDown() {
        if (im != null) im.release();
        ChatClient.getInstance().logout(false);
    }

    /**
     * Unlike the page fixture, this marks the engine ready itself and neither attaches a page nor
     * connects through SdkRuntime.
     */
    private ImManager joined(String room) throws InterruptedException {
        im = new ImManager(RuntimeEnvironment.getApplication());
        ImRoomState engine = im.getClient();
        engine.post(() -> {
            engine.setReady(true);
            engine.login(new ImCredentials("org#app", "u1", "t1"));
            engine.joinRoom(1L, room);
            return Unit.INSTANCE;
        });
        await(() -> engine.snapshot.status == ImRoomStatus.JOINED);
        return im;
    }

    /**
     * A received custom message with event chat, from u2, addressed to the given room.
     */
    private static ChatMessage roomMessage(String room, String id) {
        ChatMessage message = ChatMessage.createReceiveMessage(ChatMessage.Type.CUSTOM);
        message.setBody(new CustomMessageBody("chat"));
        message.setChatType(ChatMessage.ChatType.ChatRoom);
        message.setFrom("u2");
        message.setTo(room);
        message.setMsgId(id);
        return message;
    }

    @Test
    public void loginAndJoinPublishJoinedStateAndARefusedJoinItsErrorCode() throws InterruptedException {
        joined("r1");
        RoomState state = im.state();
        // account and room are published as lowercase words, connected and joined.
        assertEquals("connected", state.account);
        assertEquals("joined", state.room);
        assertEquals("r1", state.joinedRoomId);
        assertEquals("u1", state.userId);
        // The chat service refuses a blank room id with GENERAL_ERROR.
        im.getClient().post(() -> {
            // Generation 2 follows the first join, and the blank id makes the service refuse it.
            im.getClient().joinRoom(2L, " ");
            return Unit.INSTANCE;
        });
        await(() -> im.getClient().snapshot.status == ImRoomStatus.FAILED);
        assertEquals("failed", im.state().room);
        // The service's error code is carried into the published state as errorCode.
        assertEquals(Integer.valueOf(ChatClient.GENERAL_ERROR), im.state().errorCode);
    }

    @Test
    public void roomMessageIsTakenOnceAndOtherRoomsAreIgnored() throws InterruptedException {
        joined("r1");
        ChatClient.getInstance().chatManager().sendMessage(roomMessage("r1", "m1"));
        // The live relay recorded m1, so a repeat of it is a duplicate.
        await(() -> !im.messageDedupCache.markIfNew("r1", "m1"));
        // A message for r2, handed straight to the listener while joined to r1, is not recorded,
        // so the first markIfNew for it returns true.
        im.onChatRoomMessage(roomMessage("r2", "m2"), null, null, false);
        assertTrue(im.messageDedupCache.markIfNew("r2", "m2"));
    }

    @Test
    public void tokenExpiryAsksForFreshCredentialsAndRenews() throws InterruptedException {
        joined("r1");
        AtomicInteger asked = new AtomicInteger();
        // The handler counts its calls and answers by posting updateToken with t2 to the engine.
        im.setOnTokenExpired(() -> {
            asked.incrementAndGet();
            im.getClient().post(() -> {
                im.getClient().updateToken("t2");
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
        // expireToken makes the client report an expired token, which must reach the handler
        // exactly once.
        ChatClient.getInstance().expireToken();
        await(() -> asked.get() == 1);
        await(() -> ChatClient.getInstance().isConnected() && im.getClient().snapshot.kind == ConnectionStatus.CONNECTED);
        // After renewal, the snapshot must not still hold the TOKEN error kind.
        assertFalse(im.getClient().snapshot.errorKind == TimeoutContinuation.TOKEN);
    }

    @Test
    public void historyIsFetchedOnJoin() throws InterruptedException {
        ChatClient client = ChatClient.getInstance();
        // Messages already in the room before this user joins.
        ChatMessage old = roomMessage("r3", "h1");
        client.chatManager().sendMessage(old);
        joined("r3");
        // The history fetch for the joined room and generation starts once.
        await(() -> "r3".equals(im.secondarySink.roomId));
        assertEquals(im.getClient().snapshot.generation, ((Long) im.secondarySink.generation).longValue());
    }
}
