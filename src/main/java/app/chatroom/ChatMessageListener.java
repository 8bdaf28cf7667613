/*
 * Receives incoming SDK messages and turns them into app dispatches. Command messages are only
 * logged. For normal messages, anything this client sent is skipped and chat room messages go to
 * ImManager.onChatRoomMessage. A one-to-one custom body may first yield a deduplicated custom
 * event on chatRoomChannel; then every one-to-one message except toast custom bodies becomes a
 * flat map entry on roomChannel. The current user id is read from manager.chatEngine.snapshot at
 * the moment each message is handled.
 */
package app.chatroom;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.domains.CallbackDispatcher;
import app.payloads.MapDispatch;

import io.agora.MessageListener;
import io.agora.chat.ChatMessage;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.ImageMessageBody;
import io.agora.chat.MessageBody;
import io.agora.chat.TextMessageBody;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatMessageListener implements MessageListener {

    public final ImManager manager;

    public ChatMessageListener(ImManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCmdMessageReceived(List messages) {
        ImManager.logMessages(manager, "onCmdMessageReceived", messages);
    }

    @Override
    public void onMessageReceived(List messages) {
        // A null or empty batch returns before logging, so nothing is recorded for it.
        if (messages == null || messages.isEmpty()) return;
        ImManager.logMessages(manager, "onMessageReceived", messages);
        for (Object __item : messages) { final ChatMessage message = (ChatMessage) __item;
            // Messages with direction SEND are skipped, so only messages from others reach the
            // dispatch paths below.
            if (message.direct() == ChatMessage.Direct.SEND) continue;
            ChatMessage.ChatType chatType = message.getChatType();
            // A null chat type gives -1, and any type other than ChatRoom or Chat reads 0 from the
            // table; neither matches a case, so such messages are ignored.
            int __wi = chatType == null ? -1 : ChatTypeSwitchMap.$SwitchMap$io$agora$chat$ChatMessage$ChatType[chatType.ordinal()];
            switch (__wi) {
                case 1: {
                    // Live chat room messages pass a null room id, a null generation and false,
                    // whereas the history replay in RoomHistoryFetcher passes its bound room, its
                    // generation and true.
                    manager.onChatRoomMessage(message, null, null, false);
                    break;
                }
                case 2: {
                    Map ext = message.ext();
                    // A missing attribute map is replaced by an empty one, so the msg_type and
                    // content lookups below need no null checks.
                    if (ext == null) ext = MapsKt.emptyMap();
                    MessageBody body = message.getBody();
                    if (body instanceof CustomMessageBody) {
                        String userId = manager.chatEngine.snapshot.userId;
                        // The key joins the current user, sender and recipient with '|'; for
                        // example, user u1 receiving from u2 gives "u1|u2|u1". The custom event is
                        // built and dispatched only when markIfNew returns true for this key and
                        // message id.
                        String dedupKey = userId + "|" + message.getFrom() + "|" + message.getTo();
                        String msgId = message.getMsgId() != null ? message.getMsgId() : "";
                        if (manager.historyDedupCache.markIfNew(dedupKey, msgId)) {
                            LinkedHashMap dynamicEntry = ImManager.buildCustomEventMap(message, "chat", userId, false, null);
                            // buildCustomEventMap may return null, in which case no custom event
                            // is dispatched, but the message still goes on to the entry mapping.
                            if (dynamicEntry != null) {
                                manager.roomScope.dispatch(manager.chatRoomChannel, new CallbackDispatcher(manager, userId, dynamicEntry, 2));
                            }
                        }
                    }
                    boolean hidden = body instanceof CustomMessageBody;
                    if (hidden) {
                        Map customParams = ((CustomMessageBody) body).getParams();
                        if (customParams == null) customParams = MapsKt.emptyMap();
                        // A custom body whose params have type "toast" breaks out of the switch
                        // here and produces no map entry; the loop goes on with the next message.
                        if (Intrinsics.areEqual(customParams.get("type"), "toast")) break;
                    }
                    Object msgTypeRaw = ext.get("msg_type");
                    // msg_type takes precedence; msgType is read only when msg_type is absent or
                    // null.
                    if (msgTypeRaw == null) {
                        msgTypeRaw = ext.get("msgType");
                    }
                    int msgType;
                    // Numbers are truncated to int. Strings are parsed, and unparsable text falls
                    // back to 1, so "3" gives 3 and "abc" gives 1. With no usable attribute, text
                    // bodies default to 1 and all other bodies to 2.
                    if (msgTypeRaw instanceof Number) {
                        msgType = ((Number) msgTypeRaw).intValue();
                    } else if (msgTypeRaw instanceof String) {
                        Integer parsed = StringsKt.toIntOrNull((String) msgTypeRaw);
                        msgType = parsed != null ? parsed : 1;
                    } else {
                        msgType = body instanceof TextMessageBody ? 1 : 2;
                    }
                    String content;
                    if (body instanceof TextMessageBody) {
                        String text = ((TextMessageBody) body).getMessage();
                        // Text content is trimmed, and a null text becomes empty.
                        content = text != null ? StringsKt.trim(text).toString() : "";
                    } else if (body instanceof ImageMessageBody) {
                        // Prefer the remote URL, then the thumbnail URL, then the content from the attributes.
                        String remoteUrl = ((ImageMessageBody) body).getRemoteUrl();
                        String imageUrl = remoteUrl != null ? StringsKt.trim(remoteUrl).toString() : "";
                        // A URL that is blank after trimming counts as absent, so a
                        // whitespace-only remote URL falls back to the thumbnail.
                        if (StringsKt.isBlank(imageUrl)) {
                            String thumbnailUrl = ((ImageMessageBody) body).getThumbnailUrl();
                            imageUrl = thumbnailUrl != null ? StringsKt.trim(thumbnailUrl).toString() : "";
                        }
                        content = StringsKt.isBlank(imageUrl) ? ImManager.extractContent(ext) : imageUrl;
                    } else {
                        content = ImManager.extractContent(ext);
                    }
                    if (body instanceof ImageMessageBody) {
                        String remoteUrl = ((ImageMessageBody) body).getRemoteUrl();
                        String thumbnailUrl = ((ImageMessageBody) body).getThumbnailUrl();
                        // Only presence flags and the sorted attribute keys are logged, never the
                        // URLs, the content or the attribute values.
                        ImManager.logInfo(
                                "private image mapped id=" + message.getMsgId()
                                        + " contentPresent=" + !StringsKt.isBlank(content)
                                        + " remoteUrlPresent=" + !(remoteUrl == null || StringsKt.isBlank(remoteUrl))
                                        + " thumbnailUrlPresent=" + !(thumbnailUrl == null || StringsKt.isBlank(thumbnailUrl))
                                        + " extKeys=" + CollectionsKt.sorted(ext.keySet())
                        );
                    }
                    String from = message.getFrom() != null ? message.getFrom() : "";
                    // The entry id is the message id; unlike sender and recipient it is not
                    // defaulted, so it may be null.
                    String conversationId = message.getMsgId();
                    String toUserId = message.getTo() != null ? message.getTo() : "";
                    Long timestamp = (long) message.getMsgTime();
                    manager.roomScope.dispatch(
                            manager.roomChannel,
                            new MapDispatch(1, MapsKt.mapOf(new Pair[] {
                                    new Pair("id", conversationId),
                                    new Pair("fromUserId", from),
                                    new Pair("toUserId", toUserId),
                                    new Pair("content", content),
                                    new Pair("msgType", msgType),
                                    new Pair("isMine", from.equals(manager.chatEngine.snapshot.userId)),
                                    new Pair("createdAt", timestamp)
                            }))
                    );
                }
            }
        }
    }
}
