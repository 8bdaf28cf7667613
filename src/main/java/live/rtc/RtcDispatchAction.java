/*
 * A Function0 whose work depends on variant. Variant 0 handles an engine error code, 1 settles a
 * room feed on an index, and 2 returns a decoder output buffer. Variant 3, set by the list
 * constructor, tests whether an index lies before the list's last index. $uid carries the int
 * argument and $this_apply the target, whose type each variant fixes.
 */
package live.rtc;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.bridge.SdkRuntime;
import kotlin.jvm.functions.Function2;
import com.otaliastudios.transcoder.internal.codec.Decoder;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;

import java.util.ArrayList;
import java.util.List;

public final class RtcDispatchAction extends Lambda implements Function0 {
    public final int variant;
    public final Object $this_apply;
    public final int $uid;

    /**
     * This constructor always makes variant 3.
     */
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
                rtcManager.eventLog.emit("onError", MapsKt.mapOf(new Pair("code", Integer.valueOf(code))));
                // Every code is logged first. Codes 101 and 102 send a failure message that embeds
                // the code to callback; 109 and 110 invoke scope; any other code is only logged.
                if (code != 101 && code != 102) {
                    if (code == 109 || code == 110) {
                        rtcManager.scope.invoke();
                    }
                } else {
                    rtcManager.callback.invoke("\u97f3\u89c6\u9891\u521d\u59cb\u5316\u5931\u8d25\uff08" + code + "\uff09");
                }
                return Unit.INSTANCE;
            }
            case 1: {
                RoomFeedController feedController = (RoomFeedController) this.$this_apply;
                int index = this.$uid;
                ArrayList<FeedRoom> rooms = feedController.getRooms();
                // An out-of-range index such as -1 or rooms.size() is ignored, and no listener
                // fires.
                if (index >= 0 && index < rooms.size()) {
                    FeedRoom feedRoom = rooms.get(index);
                    feedController.setCurrentIndex(index);
                    feedController.ensurePreview(feedRoom);
                    Function2 roomEventListener = feedController.getSettleListener();
                    if (roomEventListener != null) {
                        roomEventListener.invoke(feedRoom, index);
                    }
                    SdkRuntime receiver = SdkRuntime.INSTANCE;
                    RtcController rtcController = SdkRuntime.requireRtc();
                    // After settling, posts an ImSessionMap of variant 5 to the RTC controller's
                    // main thread.
                    rtcController.runOnMain(new ImSessionMap(5, rtcController));
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Decoder codecSession = (Decoder) this.$this_apply;
                // Releases the output buffer at index $uid without rendering it, then lowers the
                // decoder's count of dequeued outputs by one so the count matches the buffers
                // still held.
                codecSession.codec.releaseOutputBuffer(this.$uid, false);
                int pending = codecSession.getDequeuedOutputs() - 1;
                codecSession.setDequeuedOutputs(pending);
                return Unit.INSTANCE;
            }
            default:
                // For a list of 3, the last index is 2, so indexes 0 and 1 give true and 2 gives
                // false. An empty list has last index -1, so any index of -1 or more gives false.
                return Boolean.valueOf(this.$uid < CollectionsKt.getLastIndex((List) this.$this_apply));
        }
    }
}
