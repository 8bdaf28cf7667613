package tasks;

import app.torlano.call.CallSession;
import com.zb.live.sdk.torlano.TorlanoCallActivity;

/**
 * Runnable the call screen posts through its ActivityTracker (kind 25): it runs 500 ms after the
 * app's last started activity stopped, unless another one started meanwhile. The app is then in the
 * background, and like a locked screen this ends the call.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final TorlanoCallActivity activity;

    public ActivityTask(int kind, TorlanoCallActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        TorlanoCallActivity screen = activity;
        if (!screen.startedActivities.isEmpty() || screen.isDestroyed()) {
            return;
        }
        // The lateinit field reads null before the session is set.
        CallSession session = screen.session;
        if (session != null && !session.isFinished()) {
            session.fail("应用已切到后台，通话已结束");
        }
    }
}
