package app.chatroom;

/**
 * One immutable snapshot of the IM engine: account state (kind), room state (status), the last
 * error, the users and rooms involved, and the room generation (bumped on every join or reset).
 */
public final class ServerConfig {
    public static final ServerConfig INITIAL = new ServerConfig(ConnectionStatus.NONE, ImRoomStatus.NONE, null, null, null, null, null, false, 0L);

    public final ConnectionStatus kind;
    public final ImRoomStatus status;
    public final TimeoutContinuation errorKind;
    public final String userId;
    public final String desiredRoomId;
    public final String joinedRoomId;
    public final Integer errorCode;
    public final boolean recoverable;
    public final long generation;

    public ServerConfig(ConnectionStatus kind, ImRoomStatus status, TimeoutContinuation errorKind, String userId, String desiredRoomId, String joinedRoomId, Integer errorCode, boolean recoverable, long generation) {
        this.kind = kind;
        this.status = status;
        this.errorKind = errorKind;
        this.userId = userId;
        this.desiredRoomId = desiredRoomId;
        this.joinedRoomId = joinedRoomId;
        this.errorCode = errorCode;
        this.recoverable = recoverable;
        this.generation = generation;
    }
}
