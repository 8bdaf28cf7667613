package watchdog;

import live.rtc.RtcController;

/**
 * Posted 15 s after a join or rebind: if the same join generation is still current, this runnable
 * is still the controller's pending timeout and no first frame arrived, the host stream counts as
 * lost ("join_timeout").
 */
public final class JoinTimeoutRunnable implements Runnable {
    public final int generation;
    public final RtcController controller;

    public JoinTimeoutRunnable(int generation, RtcController controller) {
        this.generation = generation;
        this.controller = controller;
    }

    @Override
    public final void run() {
        RtcController rtc = controller;
        if (rtc.joinTimeout != this || rtc.joinGeneration.get() != generation) {
            return;
        }
        rtc.joinTimeout = null;
        if (!rtc.firstFrameSeen) {
            rtc.onStreamLost("join_timeout");
        }
    }
}
