/*
 * Deferred handler for a successful join (variant 0) or rejoin (any other variant). It logs the
 * event with the channel, the uid read as unsigned and the SDK elapsed time. It then asks the
 * AudioRouteManager to apply the speaker route and reports true to remoteStateListener. The two
 * branches differ only in the event name.
 */
package live.rtc;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JoinResultAction extends Lambda implements Function0 {
    public final int variant;
    public final String $channel;
    public final int $elapsed;
    public final int $uid;
    public final RtcManager this$0;

    public JoinResultAction(RtcManager rtcManager, String channel, int uid, int elapsed, int variant) {
        super(0);
        this.variant = variant;
        this.this$0 = rtcManager;
        this.$channel = channel;
        this.$uid = uid;
        this.$elapsed = elapsed;
    }

    @Override
    public final Object invoke() {
        int i = this.variant;
        RtcManager rtcManager = this.this$0;
        switch (i) {
            case 0:
                // uid & 0xFFFFFFFFL reads the int as an unsigned 32-bit value, so a uid of -1 is
                // logged as 4294967295.
                rtcManager.eventLog.emit("onJoinChannelSuccess", MapsKt.mapOf(new Pair[]{new Pair("channel", this.$channel), new Pair("rtc_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new Pair("sdk_elapsed_ms", Integer.valueOf(this.$elapsed))}));
                // This call acts only if joined was cleared since the last route; repeated success
                // events are absorbed by the joined flag.
                rtcManager.audioRouter.enforceSpeakerphone();
                rtcManager.remoteStateListener.invoke(Boolean.TRUE);
                return Unit.INSTANCE;
            default:
                rtcManager.eventLog.emit("onRejoinChannelSuccess", MapsKt.mapOf(new Pair[]{new Pair("channel", this.$channel), new Pair("rtc_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new Pair("sdk_elapsed_ms", Integer.valueOf(this.$elapsed))}));
                rtcManager.audioRouter.enforceSpeakerphone();
                rtcManager.remoteStateListener.invoke(Boolean.TRUE);
                return Unit.INSTANCE;
        }
    }
}
