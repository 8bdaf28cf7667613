package app.chatroom;

/** One join attempt: the chat room and the generation it was started under. */
public final class ImRoomInfo {
    public final String roomId;
    public final long generation;

    public ImRoomInfo(String roomId, long generation) {
        this.roomId = roomId;
        this.generation = generation;
    }
}
