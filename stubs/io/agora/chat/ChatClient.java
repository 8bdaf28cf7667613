// Stand-in for the Agora Chat SDK's io.agora.chat.ChatClient (not served). Together with
// ChatManager and ChatRoomManager it is a small in-memory chat service for one process: init,
// log in with a token, renew it, log out, connection listeners, and a token-expiry notice
// (expireToken / warnTokenExpiry, which a server would send). Callbacks run on the calling thread.
package io.agora.chat;

import android.content.Context;
import io.agora.CallBack;
import io.agora.ConnectionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatClient {
    /** Error codes as the SDK names them. */
    public static final int GENERAL_ERROR = 1;
    public static final int INVALID_USER_NAME = 101;
    public static final int TOKEN_EXPIRED = 108;
    public static final int USER_ALREADY_LOGIN = 200;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_AUTHENTICATION_FAILED = 202;

    private static final ChatClient INSTANCE = new ChatClient();

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final ChatManager chatManager = new ChatManager(this);
    private final ChatRoomManager chatRoomManager = new ChatRoomManager(this);
    private volatile ChatOptions options;
    private volatile String currentUser;
    private volatile String token;
    private volatile boolean connected;

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, ChatOptions options) {
        if (options == null || options.getAppKey() == null || options.getAppKey().trim().isEmpty()) {
            throw new IllegalArgumentException("app key is required");
        }
        this.options = options;
    }

    public boolean isSdkInited() {
        return options != null;
    }

    /**
     * The flag is ignored here. In the Agora SDK this call turns the SDK's debug log output on or
     * off.
     */
    public void setDebugMode(boolean debugMode) {
    }

    public void loginWithToken(String userName, String token, CallBack callBack) {
        int error;
        synchronized (this) {
            if (options == null) error = GENERAL_ERROR;
            else if (userName == null || userName.trim().isEmpty()) error = INVALID_USER_NAME;
            else if (token == null || token.trim().isEmpty()) error = USER_AUTHENTICATION_FAILED;
            else if (currentUser != null) error = USER_ALREADY_LOGIN;
            else {
                currentUser = userName;
                this.token = token;
                connected = true;
                error = 0;
            }
        }
        if (error != 0) {
            callBack.onError(error, "login failed");
            return;
        }
        callBack.onSuccess();
        for (ConnectionListener listener : connectionListeners) listener.onConnected();
    }

    public void renewToken(String newToken, CallBack callBack) {
        synchronized (this) {
            if (currentUser == null) {
                callBack.onError(USER_NOT_LOGIN, "not logged in");
                return;
            }
            if (newToken == null || newToken.trim().isEmpty()) {
                callBack.onError(USER_AUTHENTICATION_FAILED, "blank token");
                return;
            }
            token = newToken;
            connected = true;
        }
        callBack.onSuccess();
    }

    /**
     * Here unbindToken is ignored and the result is always 0. The Agora SDK uses the flag to
     * unbind the device's push token, and it returns an error code when logout fails.
     */
    public int logout(boolean unbindToken) {
        String user;
        synchronized (this) {
            user = currentUser;
            currentUser = null;
            token = null;
            connected = false;
        }
        if (user != null) chatRoomManager.leaveAll(user);
        return 0;
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isConnected() {
        return connected && currentUser != null;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public ChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    /** What the server sends shortly before the token expires. */
    public void warnTokenExpiry() {
        // Neither this method nor expireToken is a public method of the Agora SDK. There, both
        // notices come from the server.
        for (ConnectionListener listener : connectionListeners) listener.onTokenWillExpire();
    }

    /** The token has expired: the connection drops until renewToken or a new login. */
    public void expireToken() {
        synchronized (this) {
            if (currentUser == null) return;
            connected = false;
        }
        for (ConnectionListener listener : connectionListeners) listener.onTokenExpired();
        for (ConnectionListener listener : connectionListeners) listener.onDisconnected(TOKEN_EXPIRED);
    }

    String requireUser() {
        return connected ? currentUser : null;
    }
}
