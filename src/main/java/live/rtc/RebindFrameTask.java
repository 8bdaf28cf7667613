/*
 * Reports a first frame after a canvas rebind when no other path has done so, and only if nothing
 * about the slot has changed since the task was scheduled.
 */
package live.rtc;

import android.view.TextureView;

import app.codec.StateGate;

import io.agora.rtc2.RtcEngineEx;

public final class RebindFrameTask implements Runnable {
    public final WarmRoomRegistry controller;
    public final RtcSlot slot;
    public final int generation;
    public final TextureView view;
    public final int uid;

    public RebindFrameTask(WarmRoomRegistry controller, RtcSlot slot, int generation, TextureView view, int uid) {
        this.controller = controller;
        this.slot = slot;
        this.generation = generation;
        this.view = view;
        this.uid = uid;
    }

    @Override
    public final void run() {
        RtcSlot slot = this.slot;
        // Every condition must hold: the same registered slot and generation, no frame reported
        // yet, the captured view still bound, StateGate allowing REBIND_GUARD, the slot JOINED,
        // and a nonzero uid equal to the one a decoding or frame task last stored. If any one
        // fails, the task does nothing.
        if (controller.slots.get(slot.roomId) == slot && slot.generation == this.generation
                && !slot.firstFrameReported
                && controller.boundViewOf(slot) == this.view
                && StateGate.allows(FrameSource.REBIND_GUARD, slot.awaitingFirstFrame)
                && slot.joinState == JoinState.JOINED
                && this.uid != 0 && slot.firstFrameUid == this.uid) {
            // Unlike FirstVideoFrameTask, this path leaves awaitingFirstFrame unchanged.
            slot.firstFrameReported = true;
            controller.recordFirstFrame(slot, this.uid);
            controller.publishFrameState(slot);
            RtcEngineEx engine = controller.engine;
            if (engine != null) {
                controller.refreshRenderer(engine, slot, "canvas_rebind");
                controller.logger.invoke("RTC_DUAL_FIRST_FRAME room=" + slot.roomId + " uid="
                        + this.uid + " via=canvas_rebind");
                FirstFrameListener listener = controller.frameListener;
                if (listener != null) {
                    listener.onFirstFrame(slot.roomId, this.uid);
                }
            }
        }
    }
}
