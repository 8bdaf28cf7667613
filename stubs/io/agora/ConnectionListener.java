// Stand-in for the Agora Chat SDK's io.agora.ConnectionListener (not served); called members only.
package io.agora;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);

    default void onTokenExpired() {}

    default void onTokenWillExpire() {}

    default void onLogout(int errorCode) {}
}
