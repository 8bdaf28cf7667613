package live.rtc;

/**
 * Both token callbacks log under their own event name and then run the same scope action.
 */
public final class TokenAction extends b7.i_2 implements a7.a_2 {
    public final int variant;
    public final RtcManager this$0;

    public TokenAction(RtcManager rtcManager, int variant) {
        super(0);
        this.variant = variant;
        this.this$0 = rtcManager;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                RtcManager rtcManager = this.this$0;
                rtcManager.eventLog.emit("onRequestToken", O6.u_2.a);
                rtcManager.scope.invoke();
                return N6.k.a;
            default:
                RtcManager rtcManager2 = this.this$0;
                rtcManager2.eventLog.emit("onTokenPrivilegeWillExpire", O6.u_2.a);
                rtcManager2.scope.invoke();
                return N6.k.a;
        }
    }
}
