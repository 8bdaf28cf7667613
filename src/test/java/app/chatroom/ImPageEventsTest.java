/*
 * Joins room r1 through the fixture and checks what the page receives over the binding. A gift is
 * flattened into im_message and also raised as im_custom. A repeat and a foreign-room message are
 * filtered out. Nicknames fall back when missing. A one-to-one text arrives as im_private.
 * im_replayState sends the state again. Most messages go in through the chat manager's
 * sendMessage; the foreign-room one is handed straight to onChatRoomMessage.
 */
package app.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.bridge.BridgeHost;
import app.bridge.SdkRuntime;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatMessage;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.TextMessageBody;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** IM events of the owning ImManager reaching the page through SdkRuntime's binding. */
@RunWith(RobolectricTestRunner.class)
public class ImPageEventsTest extends ImPageFixture {
    /**
     * Builds a received, custom-type chat-room message from u2 to the given room. The event name
     * becomes the custom event and the map its params. The history test reuses it.
     */
    public static ChatMessage message(String room, String id, String event, Map<String, String> params) {
        ChatMessage message = ChatMessage.createReceiveMessage(ChatMessage.Type.CUSTOM);
        CustomMessageBody body = new CustomMessageBody(event);
        body.setParams(params);
        message.setBody(body);
        message.setChatType(ChatMessage.ChatType.ChatRoom);
        message.setFrom("u2");
        message.setTo(room);
        message.setMsgId(id);
        return message;
    }

    @Test
    public void roomMessagesReachThePageOnceAndStateIsReplayed() throws Exception {
        ownedAndJoined("r1");
        // Nothing is sent until an im_state reports the room as joined.
        await(() -> last("im_state") != null && "joined".equals(last("im_state").get("room")));

        Map<String, String> gift = new HashMap<>();
        // The payload is a JSON string stored under one params key. It has no nickname field, so
        // the expected nickname is built from uid 42.
        gift.put("payload", new JSONObject().put("gift_id", 7).put("gift_name", "rose").put("count", 2.9)
                .put("svga_url", "https://cdn.example/rose.svga").put("uid", 42).toString());
        ChatClient.getInstance().chatManager().sendMessage(message("r1", "m1", "gift", gift));
        // The wait also requires the join's history_complete, so the gift checks run after the
        // history pass.
        await(() -> count("im_message:history_complete") == 1 && count("im_message:gift") == 1 && count("im_custom") == 1);
        Map<String, Object> flat = last("im_message:gift");
        assertEquals("gift", flat.get("type"));
        assertEquals("用户42", flat.get("nickname"));
        assertEquals("rose", flat.get("gift_name"));
        // Only intValue is compared, so any numeric type for count is accepted.
        assertEquals(2, ((Number) flat.get("count")).intValue());
        // svga_url from the payload is exposed to the page as animationUrl.
        assertEquals("https://cdn.example/rose.svga", flat.get("animationUrl"));
        assertEquals("gift", last("im_custom").get("customEvent"));
        assertEquals("m1", last("im_custom").get("messageId"));

        // A duplicate and a message for another room are not relayed; a plain text chat is.
        ChatClient.getInstance().chatManager().sendMessage(message("r1", "m1", "gift", gift));
        // r2 is not the joined room, so this message must not reach the page.
        im.onChatRoomMessage(message("r2", "m2", "like", new HashMap<>()), null, null, false);
        ChatMessage text = ChatMessage.createReceiveMessage(ChatMessage.Type.TXT);
        // The body has spaces around it, and the relayed content must be trimmed to hello. There
        // is no payload, so the nickname is the sender id u3.
        text.setBody(new TextMessageBody("  hello "));
        text.setChatType(ChatMessage.ChatType.ChatRoom);
        text.setFrom("u3");
        text.setTo("r1");
        text.setMsgId("m3");
        ChatClient.getInstance().chatManager().sendMessage(text);
        await(() -> count("im_message:chat") == 1);
        // After the chat arrives, the looper is turned many times and the thread sleeps. A late
        // relay of the repeat or the r2 message would land here before the counts are checked.
        for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper();
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("im_message:gift"));
        assertEquals(1, count("im_custom"));
        assertEquals("hello", last("im_message:chat").get("content"));
        assertEquals("u3", last("im_message:chat").get("nickname"));

        // A blank nickname with a JSON null uid falls back to the sender id.
        Map<String, String> like = new HashMap<>();
        // An empty nickname and a JSON null uid must both count as absent.
        like.put("payload", "{\"nickname\":\"\",\"uid\":null}");
        ChatClient.getInstance().chatManager().sendMessage(message("r1", "m5", "like", like));
        await(() -> count("im_message:like") == 1);
        assertEquals("u2", last("im_message:like").get("nickname"));

        // A private (1:1) text message to this user reaches the page as im_private.
        ChatMessage direct = ChatMessage.createReceiveMessage(ChatMessage.Type.TXT);
        direct.setBody(new TextMessageBody(" psst "));
        // ChatType.Chat addressed to u1, the logged-in user, makes this a one-to-one message
        // rather than a room message.
        direct.setChatType(ChatMessage.ChatType.Chat);
        direct.setFrom("u4");
        direct.setTo("u1");
        direct.setMsgId("p1");
        ChatClient.getInstance().chatManager().sendMessage(direct);
        await(() -> count("im_private") == 1);
        assertEquals("psst", last("im_private").get("content"));
        assertEquals("u4", last("im_private").get("fromUserId"));
        // msgType is 1 for this text message, and isMine is false because it came from u4.
        assertEquals(1, last("im_private").get("msgType"));
        assertEquals(false, last("im_private").get("isMine"));

        // The page asks for the state again.
        int states = count("im_state");
        List<String> replies = new ArrayList<>();
        // The reply records code and message. Idling the main looper afterwards lets the dispatch
        // answer.
        new BridgeHost().dispatch("im_replayState", new JSONObject(), null,
                (code, msg, data) -> replies.add(code + " " + msg));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 success", replies.get(0));
        assertEquals(states + 1, count("im_state"));
        // The replayed state still names joined room r1 and user u1.
        assertEquals("r1", last("im_state").get("joinedRoomId"));
        assertEquals("u1", last("im_state").get("userId"));
    }
}
