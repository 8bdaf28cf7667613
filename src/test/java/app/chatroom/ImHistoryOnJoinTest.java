/*
 * Seeds room r3 with one enter event and seven timed chat lines, then joins it through the shared
 * fixture. The main looper's virtual clock is then stepped to check the pacing of the history
 * replay. The enter event is flagged isHistory at once. Only the newest five chat lines are
 * relayed, in order, before one history_complete that reports their count.
 */
package app.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.agora.chat.ChatClient;
import io.agora.chat.ChatMessage;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** History on join: enter events at once, the last chat lines in steps, then history_complete. */
@RunWith(RobolectricTestRunner.class)
public class ImHistoryOnJoinTest extends ImPageFixture {
    @Test
    public void historyOnJoinEntersAtOnceThenChatBubblesInStepsThenComplete() throws Exception {
        // Already in the room before this user joins: one enter and seven chat lines.
        long time = 1_000_000L;
        ChatMessage enter = ImPageEventsTest.message("r3", "e1", "enter", new HashMap<>());
        enter.setMsgTime(time);
        ChatClient.getInstance().chatManager().sendMessage(enter);
        for (int i = 1; i <= 7; i++) {
            Map<String, String> chat = new HashMap<>();
            chat.put("payload", new JSONObject().put("content", "c" + i).toString());
            ChatMessage line = ImPageEventsTest.message("r3", "h" + i, "chat", chat);
            // Each line is stamped later than the enter message and the line before, so c7 is the
            // newest.
            line.setMsgTime(time + i);
            ChatClient.getInstance().chatManager().sendMessage(line);
        }
        ownedAndJoined("r3");
        await(() -> count("im_message:enter") == 1);
        assertEquals(true, last("im_message:enter").get("isHistory"));
        // The last five chat lines come one by one: at once, after 100 ms, then every 500 ms.
        assertTrue(count("im_message:chat") <= 1);
        // Trace of the clock: after 100 ms the second line is out. 400 ms more, at 500 ms, is
        // still short of the next step. 100 ms more, at 600 ms, gives three.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, count("im_message:chat"));
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, count("im_message:chat"));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, count("im_message:chat"));
        // The completion event must not come before the last replayed line.
        assertEquals(0, count("im_message:history_complete"));
        // 1500 ms more reaches 2100 ms, past the fourth and fifth lines at 1100 and 1600 ms.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(5, count("im_message:chat"));
        assertEquals("c7", last("im_message:chat").get("content"));
        assertEquals(true, last("im_message:chat").get("isHistory"));
        assertEquals(1, count("im_message:history_complete"));
        assertEquals(5, ((Number) last("im_message:history_complete").get("historyChatCount")).intValue());
        synchronized (this) {
            // Of c1 to c7 only the newest five, c3 to c7, are replayed, oldest first, so the first
            // chat event is c3. The lock matches the one the fixture's listener takes.
            int first = names.indexOf("im_message:chat");
            assertEquals("c3", events.get(first).get("content"));
        }
    }
}
