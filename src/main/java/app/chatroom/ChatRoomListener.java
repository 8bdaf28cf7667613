package app.chatroom;

import io.agora.ChatRoomChangeListener;

/** Tells the engine when the joined chat room is destroyed or this user is removed from it. */
public final class ChatRoomListener implements ChatRoomChangeListener {
    public final ImRoomState engine;

    public ChatRoomListener(ImRoomState engine) {
        this.engine = engine;
    }

    @Override
    public void onChatRoomDestroyed(String roomId, String roomName) {
        engine.post(() -> {
            ImRoomState.apply(engine, new ImRoomEvent(ImRoomEvent.Kind.ROOM_GONE, 0, roomId));
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    public void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant) {
        engine.post(() -> {
            ImRoomState.apply(engine, new ImRoomEvent(ImRoomEvent.Kind.ROOM_GONE, reason, roomId));
            return kotlin.Unit.INSTANCE;
        });
    }
}
