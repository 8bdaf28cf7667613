package app.chatroom;

/** The chat-room side of a snapshot (RoomState.room, lower-cased). */
public enum ImRoomStatus {
    NONE,
    JOINING,
    JOINED,
    FAILED
}
