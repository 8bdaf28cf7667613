/*
 * Turns each SDK connection callback into an ImRoomEvent of a fixed kind and posts it to the
 * engine, so ImRoomState.apply handles it on the engine's thread.
 */
package app.chatroom;

import io.agora.ConnectionListener;

/** Forwards the SDK's connection and token notices to the engine thread. */
public final class RoomConnectionListener implements ConnectionListener {
    public final ImRoomState engine;

    public RoomConnectionListener(ImRoomState engine) {
        this.engine = engine;
    }

    /**
     * Callbacks without an error code pass 0, and the third event field is always null here. The
     * lambda returns Unit because engine.post takes a Kotlin function.
     */
    private void post(ImRoomEvent.Kind kind, int code) {
        engine.post(() -> {
            ImRoomState.apply(engine, new ImRoomEvent(kind, code, null));
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    public void onConnected() {
        post(ImRoomEvent.Kind.CONNECTED, 0);
    }

    @Override
    public void onDisconnected(int errorCode) {
        post(ImRoomEvent.Kind.DISCONNECTED, errorCode);
    }

    @Override
    public void onTokenExpired() {
        post(ImRoomEvent.Kind.TOKEN_EXPIRED, 0);
    }

    @Override
    public void onTokenWillExpire() {
        post(ImRoomEvent.Kind.TOKEN_WILL_EXPIRE, 0);
    }

    @Override
    public void onLogout(int errorCode) {
        post(ImRoomEvent.Kind.LOGGED_OUT, errorCode);
    }
}
