package live.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Sets one remote-gate flag of RtcController on the main thread and re-applies the gate: kind 0
 * the app in background, kind 1 the feed paused, kind 2 an H5 overlay active, kind 3 the gate
 * switch itself (gateEnabled).
 */
public final class GateFlagTask extends Lambda implements Function0 {
    public final RtcController controller;
    public final boolean value;
    public final int kind;

    public GateFlagTask(RtcController controller, boolean value, int kind) {
        super(0);
        this.controller = controller;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        RtcController c = controller;
        String reason;
        switch (kind) {
            case 0:
                c.inBackground = value;
                reason = "background";
                break;
            case 1:
                c.feedPaused = value;
                reason = "feed_paused";
                break;
            case 2:
                c.h5Active = value;
                reason = "h5";
                break;
            default:
                c.gateEnabled = value;
                reason = "gate";
                break;
        }
        RtcController.applyRemoteGate(c, reason);
        return Unit.INSTANCE;
    }
}
