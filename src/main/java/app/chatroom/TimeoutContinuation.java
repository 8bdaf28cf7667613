package app.chatroom;

/** Which step an IM error came from (RoomState.errorKind, lower-cased). */
public enum TimeoutContinuation {
    INIT,
    LOGIN,
    TOKEN,
    CONNECTION,
    JOIN,
    CONFLICT
}
