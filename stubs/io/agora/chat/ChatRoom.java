// Stand-in for the Agora Chat SDK's io.agora.chat.ChatRoom (not served).
package io.agora.chat;

public class ChatRoom {
    private final String id;

    public ChatRoom(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
