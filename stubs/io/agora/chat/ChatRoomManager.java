// Stand-in for the Agora Chat SDK's io.agora.chat.ChatRoomManager (not served): room membership
// of the in-memory chat service (see ChatClient).
package io.agora.chat;

import io.agora.ChatRoomChangeListener;
import io.agora.ValueCallBack;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRoomManager {
    private final ChatClient client;
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final List<ChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** Rooms the service refuses to join, with the IM error code it answers (e.g. 704); a test names them. */
    public final Map<String, Integer> refused = new ConcurrentHashMap<>();

    ChatRoomManager(ChatClient client) {
        this.client = client;
    }

    public void joinChatRoom(String roomId, ValueCallBack<ChatRoom> callBack) {
        String user = client.requireUser();
        if (user == null) {
            callBack.onError(ChatClient.USER_NOT_LOGIN, "not logged in");
            return;
        }
        if (roomId == null || roomId.trim().isEmpty()) {
            callBack.onError(ChatClient.GENERAL_ERROR, "blank room id");
            return;
        }
        if (refused.containsKey(roomId)) {
            callBack.onError(refused.get(roomId), "chat room refused");
            return;
        }
        members.computeIfAbsent(roomId, k -> ConcurrentHashMap.newKeySet()).add(user);
        // The callback and listeners run at once on the caller's thread, while the SDK answers
        // joinChatRoom asynchronously.
        callBack.onSuccess(new ChatRoom(roomId));
        for (ChatRoomChangeListener listener : listeners) listener.onMemberJoined(roomId, user);
    }

    public void leaveChatRoom(String roomId) {
        String user = client.getCurrentUser();
        Set<String> room = roomId == null ? null : members.get(roomId);
        if (user != null && room != null && room.remove(user)) {
            // The room id is passed as the room name too, where the SDK's second argument is the
            // room's name.
            for (ChatRoomChangeListener listener : listeners) listener.onMemberExited(roomId, roomId, user);
        }
    }

    public void addChatRoomChangeListener(ChatRoomChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeChatRoomListener(ChatRoomChangeListener listener) {
        listeners.remove(listener);
    }

    boolean isMember(String roomId, String user) {
        Set<String> room = roomId == null ? null : members.get(roomId);
        return room != null && user != null && room.contains(user);
    }

    void leaveAll(String user) {
        for (Set<String> room : members.values()) room.remove(user);
    }
}
