/*
 * Marks the physical first video frame of a WarmRoomRegistry slot on the main thread. Once the
 * slot is confirmed current, it sets the first-frame flags, records and publishes the state,
 * refreshes the renderer, logs the frame size and tells the frame listener.
 */
package live.rtc;

import app.codec.StateGate;

import kotlin.jvm.internal.Intrinsics;

import io.agora.rtc2.RtcEngineEx;

public final class FirstVideoFrameTask implements Runnable {
    public final WarmRoomRegistry controller;
    public final RtcSlot slot;
    public final int generation;
    public final int uid;
    public final int width;
    public final int height;

    public FirstVideoFrameTask(WarmRoomRegistry controller, RtcSlot slot, int generation,
                                int uid, int width, int height) {
        this.controller = controller;
        this.slot = slot;
        this.generation = generation;
        this.uid = uid;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(controller, "this$0");
        RtcSlot slot = this.slot;
        // Besides the identity, generation and bound-view checks shared with DecodingFrameTask,
        // StateGate must allow the PHYSICAL_FIRST_FRAME source for the slot's current
        // awaitingFirstFrame value.
        if (controller.slots.get(slot.roomId) != slot || slot.generation != this.generation
                || controller.boundViewOf(slot) == null
                || !StateGate.allows(FrameSource.PHYSICAL_FIRST_FRAME, slot.awaitingFirstFrame)) {
            return;
        }
        // Unlike the decoding and rebind paths, this also clears awaitingFirstFrame. It sets the
        // reported flag again even if one of those tasks already reported.
        slot.firstFrameReported = true;
        slot.awaitingFirstFrame = false;
        int carriedUid = this.uid;
        slot.firstFrameUid = carriedUid;
        // Recording and publishing happen before the engine check, so the slot state is updated
        // even without an engine; only the renderer refresh, the two logs and the listener need
        // one.
        controller.recordFirstFrame(slot, carriedUid);
        controller.publishFrameState(slot);
        RtcEngineEx engine = controller.engine;
        if (engine != null) {
            controller.refreshRenderer(engine, slot, "first_video");
            controller.eventLog.invoke("ex.firstFrame", "room=" + slot.roomId
                    + " uid=" + carriedUid + " " + this.width + "x" + this.height);
            controller.logger.invoke("RTC_DUAL_FIRST_FRAME room=" + slot.roomId + " uid=" + carriedUid);
            FirstFrameListener listener = controller.frameListener;
            if (listener != null) {
                listener.onFirstFrame(slot.roomId, carriedUid);
            }
        }
    }
}
