/*
 * Runs one of two slot updates for WarmRoomRegistry, chosen by kind. Kind 0 handles a leave
 * callback, and any other value resets the slot's first-frame state. Both act only if the slot is
 * still the one registered for its room.
 */
package live.rtc;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class SlotCleanupTask implements Runnable {
    public final int kind;
    public final WarmRoomRegistry controller;
    public final RtcSlot slot;

    public SlotCleanupTask(WarmRoomRegistry controller, RtcSlot slot, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.slot = slot;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(controller, "this$0");
                RtcSlot slot = this.slot;
                // A slot replaced or removed since the task was scheduled is left untouched.
                if (controller.slots.get(slot.roomId) != slot) {
                    return;
                }
                // A leave callback for a slot that is still joined is ignored
                if (slot.joinState == JoinState.JOINED) {
                    Function1 logger = controller.logger;
                    StringBuilder sb = util.Outlines.concat(
                            "RTC_EX_LEAVE_SPURIOUS_IGNORE room=", slot.roomId, " active=");
                    String str = controller.currentRoom;
                    // A null current room is logged as an empty string.
                    if (str == null) {
                        str = "";
                    }
                    sb.append(str);
                    logger.invoke(sb.toString());
                    return;
                }
                // Any state other than JOINED becomes LEAVING.
                slot.joinState = JoinState.LEAVING;
                return;
            }
            default: {
                WarmRoomRegistry controller2 = this.controller;
                Intrinsics.checkNotNullParameter(controller2, "this$0");
                RtcSlot slot2 = this.slot;
                Intrinsics.checkNotNullParameter(slot2, "$slot");
                // Clearing both fields lets any frame task report a new first frame. With the uid
                // back at 0, RebindFrameTask cannot fire until a new uid is stored.
                if (controller2.slots.get(slot2.roomId) == slot2) {
                    slot2.firstFrameReported = false;
                    slot2.firstFrameUid = 0;
                }
                return;
            }
        }
    }
}
