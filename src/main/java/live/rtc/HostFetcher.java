package live.rtc;

import kotlin.jvm.functions.Function0;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

/**
 * One default-channel engine callback on the main thread (RtcController.postOnMain). It runs only
 * if the join it was raised for is still current: same generation, room and channel as the
 * snapshot taken when the callback arrived, and the uid is the expected host. Otherwise it is
 * dropped and logged; with cleanupOnDrop the stale uid's canvas is unbound too.
 */
public final class HostFetcher implements Runnable {
    public final RtcController controller;
    public final boolean cleanupOnDrop;
    public final RtcCallbackSession session;
    public final int uid;
    public final String eventName;
    public final Function0 action;

    public HostFetcher(RtcController controller, boolean cleanupOnDrop, RtcCallbackSession session, int uid,
                       String eventName, Function0 action) {
        this.controller = controller;
        this.cleanupOnDrop = cleanupOnDrop;
        this.session = session;
        this.uid = uid;
        this.eventName = eventName;
        this.action = action;
    }

    @Override
    public void run() {
        RtcCallbackSession now = RtcController.snapshotSession(controller);
        boolean current = now.generation == session.generation
                && session.roomId != null && session.roomId.equals(now.roomId)
                && session.channel != null && session.channel.equals(now.channel)
                && (uid <= 0 || now.matchesHostUid(uid));
        if (current) {
            action.invoke();
            return;
        }
        controller.log("RTC_CALLBACK_DROP event=" + eventName + " uid=" + uid + " gen=" + session.generation
                + " now=" + now.generation);
        RtcEngine engine = controller.engine;
        if (cleanupOnDrop && uid > 0 && engine != null && uid != controller.remoteUid) {
            try {
                engine.setupRemoteVideo(new VideoCanvas(null, 1, uid));
            } catch (Throwable ignored) {
            }
        }
    }
}
