package app.chatroom;

import java.util.concurrent.ThreadFactory;

/** Names the IM threads: kind 0 the engine, 1 the login executor, 2 the history queue. */
public final class CancelHandler implements ThreadFactory {
    public final int kind;

    public CancelHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        String name = kind == 0 ? "im-engine" : kind == 1 ? "im-login" : "im-history";
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
