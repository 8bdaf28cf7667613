// Stand-in for the Agora Chat SDK's io.agora.chat.ChatManager (not served): message listeners,
// sending and history of the in-memory chat service (see ChatClient). A message whose sender is
// set to another user stands for one that user sent: it reaches this client's listeners when the
// client is in that chat room (or is the 1:1 recipient). Own messages are stored, not echoed.
package io.agora.chat;

import io.agora.MessageListener;
import io.agora.ValueCallBack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    private final ChatClient client;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<ChatMessage>> history = new ConcurrentHashMap<>();

    ChatManager(ChatClient client) {
        this.client = client;
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(ChatMessage message) {
        String user = client.getCurrentUser();
        if (message.getFrom() == null) message.setFrom(user);
        boolean mine = message.getFrom() != null && message.getFrom().equals(user);
        message.setDirection(mine ? ChatMessage.Direct.SEND : ChatMessage.Direct.RECEIVE);
        String to = message.getTo();
        if (to == null) return;
        history.computeIfAbsent(historyKey(message), k -> Collections.synchronizedList(new ArrayList<>())).add(message);
        if (mine || !client.isConnected()) return;
        boolean reaches = message.getChatType() == ChatMessage.ChatType.ChatRoom
                ? client.chatroomManager().isMember(to, user)
                : to.equals(user);
        if (!reaches) return;
        List<ChatMessage> batch = Collections.singletonList(message);
        for (MessageListener listener : listeners) listener.onMessageReceived(batch);
    }

    /**
     * Newest first, pageSize at a time. The cursor is the id of the last message of the previous
     * page; the returned cursor is "" when no older message is left.
     */
    public void asyncFetchHistoryMessages(String conversationId, Conversation.ConversationType type, int pageSize,
            String cursor, FetchMessageOption option, ValueCallBack<CursorResult<ChatMessage>> callBack) {
        if (client.requireUser() == null) {
            callBack.onError(ChatClient.USER_NOT_LOGIN, "not logged in");
            return;
        }
        List<ChatMessage> all;
        List<ChatMessage> stored = history.get(type == Conversation.ConversationType.Chat
                ? pairKey(client.getCurrentUser(), conversationId) : conversationId);
        if (stored == null) all = new ArrayList<>();
        else synchronized (stored) { all = new ArrayList<>(stored); }
        Collections.reverse(all);
        int start = 0;
        if (cursor != null && !cursor.isEmpty()) {
            start = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (cursor.equals(all.get(i).getMsgId())) { start = i + 1; break; }
            }
        }
        int end = Math.min(all.size(), start + Math.max(pageSize, 0));
        List<ChatMessage> page = new ArrayList<>(all.subList(start, end));
        String next = end < all.size() && !page.isEmpty() ? page.get(page.size() - 1).getMsgId() : "";
        callBack.onSuccess(new CursorResult<>(page, next));
    }

    private static String historyKey(ChatMessage message) {
        if (message.getChatType() != ChatMessage.ChatType.Chat) return message.getTo();
        return pairKey(message.getFrom(), message.getTo());
    }

    private static String pairKey(String a, String b) {
        return String.valueOf(a).compareTo(String.valueOf(b)) <= 0 ? a + "|" + b : b + "|" + a;
    }
}
