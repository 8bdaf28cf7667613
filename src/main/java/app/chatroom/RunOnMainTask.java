package app.chatroom;

import kotlin.jvm.functions.Function0;

/** Runs a posted action on the main thread (RtcController.runOnMain from another thread). */
public final class RunOnMainTask implements Runnable {
    public final Function0 action;
    public final int kind;

    public RunOnMainTask(Function0 action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        action.invoke();
    }
}
