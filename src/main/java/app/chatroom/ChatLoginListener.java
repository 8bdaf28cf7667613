package app.chatroom;

import io.agora.CallBack;

/** Turns the SDK's login / renewal callback into a {@link ChatCallback} code. */
public final class ChatLoginListener implements CallBack {
    public final ChatCallback callback;

    public ChatLoginListener(ChatCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.onResult(0);
    }

    @Override
    public void onError(int code, String error) {
        ImManager.logWarn("chat call failed code=" + code);
        callback.onResult(code == 0 ? -1 : code);
    }
}
