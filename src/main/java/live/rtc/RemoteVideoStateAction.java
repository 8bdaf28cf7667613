/*
 * Logs a remote video state change and, when video is enabled, updates the mute flag of the
 * tracked remote user. The first uid seen when nothing is tracked becomes the tracked one. Events
 * from any other uid are logged but change no state.
 */
package live.rtc;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import callstate.RemoteVideoTracker;

public final class RemoteVideoStateAction extends Lambda implements Function0 {
    public final RtcManager this$0;
    public final int $uid;
    public final int $state;
    public final int $reason;
    public final int $elapsed;

    public RemoteVideoStateAction(RtcManager rtcManager, int uid, int state, int reason, int elapsed) {
        super(0);
        this.this$0 = rtcManager;
        this.$uid = uid;
        this.$state = state;
        this.$reason = reason;
        this.$elapsed = elapsed;
    }

    @Override
    public final Object invoke() {
        RtcManager rtcManager = this.this$0;
        rtcManager.eventLog.emit("onRemoteVideoStateChanged", MapsKt.mapOf(new Pair[]{new Pair("remote_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new Pair("state", Integer.valueOf(this.$state)), new Pair("reason", Integer.valueOf(this.$reason)), new Pair("sdk_elapsed_ms", Integer.valueOf(this.$elapsed))}));
        if (rtcManager.videoEnabled) {
            RemoteVideoTracker guard = rtcManager.uidGuard;
            // Adopts this uid when no uid is tracked yet, so the match below passes for the first
            // reporter.
            if (guard.trackedUid == null) {
                guard.trackedUid = Integer.valueOf(this.$uid);
            }
            Integer num = guard.trackedUid;
            int uid = this.$uid;
            if (num != null && num.intValue() == uid) {
                int i = this.$reason;
                // Reason 5 sets muted whatever the state; otherwise state 2 clears it; any other
                // combination leaves the flag as it was.
                if (i == 5) {
                    guard.setMuted(true);
                } else if (this.$state == 2) {
                    guard.setMuted(false);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
