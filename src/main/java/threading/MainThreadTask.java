package threading;

import kotlin.jvm.functions.Function0;

import live.rtc.RtcManager;

/** An engine event of the private call, run on the main thread unless the call's RtcManager has been released since. */
public final class MainThreadTask implements Runnable {
    public final RtcManager manager;
    public final Function0 action;

    public MainThreadTask(RtcManager manager, Function0 action) {
        this.manager = manager;
        this.action = action;
    }

    @Override
    public void run() {
        if (!manager.destroyed) {
            action.invoke();
        }
    }
}
