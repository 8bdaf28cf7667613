// Stand-in for the Agora Chat SDK's io.agora.ChatRoomChangeListener (not served); called members only.
package io.agora;

public interface ChatRoomChangeListener {
    default void onChatRoomDestroyed(String roomId, String roomName) {}

    default void onMemberJoined(String roomId, String participant) {}

    default void onMemberExited(String roomId, String roomName, String participant) {}

    default void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant) {}
}
