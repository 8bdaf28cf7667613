package app.chatroom;

/** The IM account side of a snapshot (RoomState.account, lower-cased). */
public enum ConnectionStatus {
    NONE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    TERMINAL
}
