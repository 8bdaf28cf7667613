package live.rtc;

/**
 * Variant 0 handles first join success and any other variant handles a rejoin. Both log the uid
 * unsigned, apply the speaker route and report true; only the event name differs.
 */
public final class JoinResultAction extends b7.i_2 implements a7.a_2 {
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
                rtcManager.eventLog.emit("onJoinChannelSuccess", O6.w_2.c(new N6.d_2[]{new N6.d_2("channel", this.$channel), new N6.d_2("rtc_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new N6.d_2("sdk_elapsed_ms", Integer.valueOf(this.$elapsed))}));
                // This is a no-op if the connected state already applied the route, since joined
                // is then set.
                rtcManager.audioRouter.enforceSpeakerphone();
                rtcManager.remoteStateListener.invoke(Boolean.TRUE);
                return N6.k.a;
            default:
                rtcManager.eventLog.emit("onRejoinChannelSuccess", O6.w_2.c(new N6.d_2[]{new N6.d_2("channel", this.$channel), new N6.d_2("rtc_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new N6.d_2("sdk_elapsed_ms", Integer.valueOf(this.$elapsed))}));
                rtcManager.audioRouter.enforceSpeakerphone();
                rtcManager.remoteStateListener.invoke(Boolean.TRUE);
                return N6.k.a;
        }
    }
}
