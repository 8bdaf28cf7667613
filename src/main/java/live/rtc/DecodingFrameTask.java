/*
 * Handles a remote video state change for one WarmRoomRegistry slot on the main thread. After
 * confirming that the slot is still current, it stores the uid and may treat a decoding state as
 * the first frame. It then refreshes the renderer. The fields hold the values captured when the
 * task was built, so run() can compare them with the slot's live state.
 */
package live.rtc;

import app.codec.StateGate;

import kotlin.jvm.internal.Intrinsics;

import io.agora.rtc2.RtcEngineEx;

public final class DecodingFrameTask implements Runnable {
    public final WarmRoomRegistry controller;
    public final RtcSlot slot;
    public final int generation;
    public final int uid;
    public final int state;

    public DecodingFrameTask(WarmRoomRegistry controller, RtcSlot slot, int generation,
                              int uid, int state) {
        this.controller = controller;
        this.slot = slot;
        this.generation = generation;
        this.uid = uid;
        this.state = state;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(controller, "this$0");
        RtcSlot slot = this.slot;
        // Drops stale work. The slot must still be the one registered for its room, its generation
        // must not have moved on since the task was built, and it must have a bound view.
        if (controller.slots.get(slot.roomId) != slot || slot.generation != this.generation
                || controller.boundViewOf(slot) == null) {
            return;
        }
        // The uid is stored even when no first frame is reported, so RebindFrameTask can later
        // match it against its own uid.
        slot.firstFrameUid = this.uid;
        // State 2 is "decoding": treat it as the first frame if nothing reported one yet
        if (this.state == 2 && !slot.firstFrameReported
                && StateGate.allows(FrameSource.DECODING, slot.awaitingFirstFrame)) {
            slot.firstFrameReported = true;
            controller.publishFrameState(slot);
            controller.logger.invoke("RTC_DUAL_FIRST_FRAME room=" + slot.roomId
                    + " uid=" + this.uid + " via=decoding");
            FirstFrameListener listener = controller.frameListener;
            if (listener != null) {
                listener.onFirstFrame(slot.roomId, this.uid);
            }
        }
        // With no engine, the renderer refresh and recordFirstFrame are skipped, although the
        // flags above may already be set.
        RtcEngineEx engine = controller.engine;
        if (engine != null) {
            controller.refreshRenderer(engine, slot, "video_state_" + this.state);
            controller.recordFirstFrame(slot, this.uid);
        }
    }
}
