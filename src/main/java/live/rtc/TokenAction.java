/*
 * Handles the engine's token callbacks. Variant 0 logs "onRequestToken" and any other variant logs
 * "onTokenPrivilegeWillExpire", both with an empty map. Either way, the manager's scope function
 * is then invoked with no arguments, as RtcDispatchAction does for error codes 109 and 110.
 */
package live.rtc;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TokenAction extends Lambda implements Function0 {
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
                rtcManager.eventLog.emit("onRequestToken", MapsKt.emptyMap());
                rtcManager.scope.invoke();
                return Unit.INSTANCE;
            default:
                RtcManager rtcManager2 = this.this$0;
                rtcManager2.eventLog.emit("onTokenPrivilegeWillExpire", MapsKt.emptyMap());
                rtcManager2.scope.invoke();
                return Unit.INSTANCE;
        }
    }
}
