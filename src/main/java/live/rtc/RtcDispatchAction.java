package live.rtc;

import bridge.SubscriptionReceiver;
import capture.RoomEventListener;
import codec.CodecSession;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;

import java.util.ArrayList;
import java.util.List;

/**
 * Variant 0 handles engine error codes. Variant 1 settles the feed on an index. Variant 2 releases
 * a codec output buffer. Variant 3 tests $uid against the list.
 */
public final class RtcDispatchAction extends b7.i_2 implements a7.a_2 {
    public final int variant;
    public final Object $this_apply;
    public final int $uid;

    public RtcDispatchAction(int index, List list) {
        super(0);
        this.variant = 3;
        this.$uid = index;
        this.$this_apply = list;
    }

    public RtcDispatchAction(Object target, int value, int variant) {
        super(0);
        this.variant = variant;
        this.$this_apply = target;
        this.$uid = value;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                RtcManager rtcManager = (RtcManager) this.$this_apply;
                int code = this.$uid;
                rtcManager.eventLog.emit("onError", O6.w_2.b(new N6.d_2("code", Integer.valueOf(code))));
                // Codes 101 and 102 report an init failure message that includes the code. Codes
                // 109 and 110 run scope. Every other code is only logged.
                if (code != 101 && code != 102) {
                    if (code == 109 || code == 110) {
                        rtcManager.scope.invoke();
                    }
                } else {
                    rtcManager.callback.invoke("\u97f3\u89c6\u9891\u521d\u59cb\u5316\u5931\u8d25\uff08" + code + "\uff09");
                }
                return N6.k.a;
            }
            case 1: {
                RoomFeedController feedController = (RoomFeedController) this.$this_apply;
                int index = this.$uid;
                ArrayList<FeedRoom> rooms = feedController.rooms;
                // An index outside the list, including a negative one, is ignored.
                if (index >= 0 && index < rooms.size()) {
                    FeedRoom feedRoom = rooms.get(index);
                    feedController.setCurrentIndex(index);
                    feedController.ensurePreview(feedRoom);
                    RoomEventListener roomEventListener = feedController.settleListener;
                    if (roomEventListener != null) {
                        roomEventListener.dispatch(feedRoom, index);
                    }
                    SubscriptionReceiver receiver = SubscriptionReceiver.INSTANCE;
                    RtcController rtcController = SubscriptionReceiver.requireRtc();
                    rtcController.runOnMain(new ImSessionMap(5, rtcController));
                }
                return N6.k.a;
            }
            case 2: {
                CodecSession codecSession = (CodecSession) this.$this_apply;
                // The buffer is released without rendering, and the pending count is lowered by
                // one after each release.
                codecSession.mediaCodec.releaseOutputBuffer(this.$uid, false);
                int pending = codecSession.getPendingOutputs() - 1;
                codecSession.state.setValue(CodecSession.STATE_KEYS[1], pending);
                return N6.k.a;
            }
            default:
                return Boolean.valueOf(this.$uid < O6.l_2.c((List) this.$this_apply));
        }
    }
}
