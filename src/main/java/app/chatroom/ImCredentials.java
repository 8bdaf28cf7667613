package app.chatroom;

/** What the IM login needs from the account: the chat app key, the IM user and its token. */
public final class ImCredentials {
    public final String appKey;
    public final String userId;
    public final String token;

    public ImCredentials(String appKey, String userId, String token) {
        this.appKey = appKey;
        this.userId = userId;
        this.token = token;
    }
}
