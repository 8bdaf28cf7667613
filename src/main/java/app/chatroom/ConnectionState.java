package app.chatroom;

/** The client's connection as SdkRuntime reads it: the status and the logged-in IM user. */
public final class ConnectionState {
    public final ConnectionStatus status;
    public final String userId;

    public ConnectionState(ConnectionStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }
}
