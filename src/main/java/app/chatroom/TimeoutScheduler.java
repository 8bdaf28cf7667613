package app.chatroom;

import android.os.Handler;

/** Holds the handler a pending timeout was posted on, so it can be removed again. */
public final class TimeoutScheduler {
    public final Handler handler;

    public TimeoutScheduler(Handler handler) {
        this.handler = handler;
    }
}
