package app.chat;

/** Where the IM client stands with its desired chat room. */
public enum JoinState {
    IDLE,
    WAITING_FOR_ACCOUNT,
    JOINING,
    JOINED,
    FAILED
}
