package live.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Run on the main thread once the feed pager has settled on a room: the remote gate and the cover
 * are re-applied for the room now current. Kind 5 comes from the pager's settle, kind 4 from the
 * player's dual-channel settle (a warm room about to be promoted).
 */
public final class ImSessionMap extends Lambda implements Function0 {
    public final int kind;
    public final RtcController controller;

    public ImSessionMap(int kind, RtcController controller) {
        super(0);
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public Object invoke() {
        RtcController.applyRemoteGate(controller, kind == 4 ? "settle_dual" : "feed_settle");
        controller.updateCover();
        return Unit.INSTANCE;
    }
}
