package app.chat;

import app.chatroom.ConnectionStatus;

/** One state report of the IM connection, applied to a {@link ChatChannel} in sequence order. */
public final class ChatState {
    public final ConnectionStatus connection;
    /** The logged-in IM user, or null while logged out. */
    public final String account;

    public ChatState(ConnectionStatus connection, String account) {
        this.connection = connection;
        this.account = account;
    }
}
