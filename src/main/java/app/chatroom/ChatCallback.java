package app.chatroom;

/**
 * Result of one chat-client step (init, login, token renewal): 0 is success, anything else the
 * SDK error code or -1 when the call threw, -3 when another app key owns the client.
 */
public interface ChatCallback {
    void onResult(int code);
}
