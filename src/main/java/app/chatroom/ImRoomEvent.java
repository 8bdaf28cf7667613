package app.chatroom;

/** Something the chat SDK reported, applied to the engine on its own thread by ImRoomState.apply. */
public final class ImRoomEvent {
    public enum Kind { CONNECTED, DISCONNECTED, LOGGED_OUT, TOKEN_WILL_EXPIRE, TOKEN_EXPIRED, ROOM_GONE }

    public final Kind kind;
    public final int code;
    public final String roomId;

    public ImRoomEvent(Kind kind, int code, String roomId) {
        this.kind = kind;
        this.code = code;
        this.roomId = roomId;
    }
}
