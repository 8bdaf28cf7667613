package live.rtc;

import lang.CancelToken;

/**
 * Posted by RtcController.scheduleRebind: rebinds the remote canvas for uid, unless a newer
 * rebind was scheduled since (renderGeneration moved on) or the token was cancelled.
 */
public final class DelayedRebind implements Runnable {
    public final int generation;
    public final RtcController controller;
    public final String reason;
    public final CancelToken token;
    public final int uid;

    public DelayedRebind(int generation, RtcController controller, String reason, CancelToken token, int uid) {
        this.generation = generation;
        this.controller = controller;
        this.reason = reason;
        this.token = token;
        this.uid = uid;
    }

    @Override
    public void run() {
        RtcController c = controller;
        if (token.cancelled || c.renderGeneration != generation) {
            return;
        }
        if (c.pendingRebind == this) {
            c.pendingRebind = null;
        }
        c.log("RTC_REBIND reason=" + reason + " uid=" + uid + " gen=" + generation);
        if (uid != 0) {
            c.setupRemoteVideo(uid, true);
        }
    }
}
