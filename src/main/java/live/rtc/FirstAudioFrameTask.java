/*
 * Main-thread work for a remote first audio frame in a WarmRoomRegistry slot. It stores the uid on
 * the slot, refreshes the renderer, logs the elapsed time and notifies the audio listener.
 */
package live.rtc;

import kotlin.jvm.internal.Intrinsics;

import io.agora.rtc2.RtcEngineEx;

public final class FirstAudioFrameTask implements Runnable {
    public final WarmRoomRegistry controller;
    public final RtcSlot slot;
    public final int uid;
    public final int elapsedMs;

    public FirstAudioFrameTask(WarmRoomRegistry controller, RtcSlot slot, int uid, int elapsedMs) {
        this.controller = controller;
        this.slot = slot;
        this.uid = uid;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(controller, "this$0");
        RtcSlot slot = this.slot;
        // Only the slot's identity is checked here; unlike the video tasks there is no generation
        // or bound-view test, and the first-frame flags are left alone.
        if (controller.slots.get(slot.roomId) != slot) {
            return;
        }
        int carriedUid = this.uid;
        slot.firstFrameUid = carriedUid;
        RtcEngineEx engine = controller.engine;
        // With no engine the uid is still kept on the slot, but nothing is logged and the listener
        // is not called.
        if (engine != null) {
            controller.refreshRenderer(engine, slot, "first_audio");
            controller.logger.invoke("RTC_FIRST_AUDIO room=" + slot.roomId
                    + " uid=" + carriedUid + " elapsed=" + this.elapsedMs);
            FirstFrameListener listener = controller.audioListener;
            if (listener != null) {
                listener.onFirstFrame(slot.roomId, carriedUid);
            }
        }
    }
}
