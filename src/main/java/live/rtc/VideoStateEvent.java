/*
 * Main-thread handler for three remote video callbacks, chosen by kind: 0 is enable-local-video, 1
 * is enable-video, and any other value is mute-video. Each branch logs the event with the uid read
 * as unsigned. In video calls each branch also feeds RemoteVideoTracker: the first uid seen
 * becomes the tracked one, and video-off is marked when that uid disables or mutes its video.
 */
package live.rtc;

import kotlin.Unit;

import callstate.RemoteVideoTracker;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VideoStateEvent extends Lambda implements Function0 {
    public final int kind;
    public final boolean enabled;
    public final RtcManager manager;
    public final int uid;

    public VideoStateEvent(RtcManager rtcManager, int i, boolean z, int i2) {
        super(0);
        // For the mute kind, enabled holds the muted flag, as the log key "muted" shows.
        this.kind = i2;
        this.uid = i;
        this.enabled = z;
        this.manager = rtcManager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                RtcManager rtcManager = this.manager;
                // Masking with 4294967295L reads the int as unsigned 32-bit, so a uid stored as -1
                // is logged as 4294967295.
                rtcManager.eventLog.send("onUserEnableLocalVideo", MapsKt.mapOf(new Pair("remote_uid", Long.valueOf(this.uid & 4294967295L)), new Pair("enabled", Boolean.valueOf(this.enabled))));
                // In audio-only calls the tracker is left alone and only the log line is sent.
                if (rtcManager.videoEnabled) {
                    RemoteVideoTracker guard = rtcManager.uidGuard;
                    // The first remote uid seen becomes the tracked one
                    if ((Integer) guard.trackedUid == null) {
                        guard.trackedUid = this.uid;
                    }
                    Integer trackedUid = (Integer) guard.trackedUid;
                    // Only disabling counts; enabling video for the tracked uid does not undo the
                    // mark here, and events for other uids are ignored.
                    if (trackedUid != null && trackedUid.intValue() == this.uid && !this.enabled) {
                        guard.markVideoOff(true);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                RtcManager rtcManager2 = this.manager;
                // Identical to kind 0 apart from the event name.
                rtcManager2.eventLog.send("onUserEnableVideo", MapsKt.mapOf(new Pair("remote_uid", Long.valueOf(this.uid & 4294967295L)), new Pair("enabled", Boolean.valueOf(this.enabled))));
                if (rtcManager2.videoEnabled) {
                    RemoteVideoTracker guard = rtcManager2.uidGuard;
                    if ((Integer) guard.trackedUid == null) {
                        guard.trackedUid = this.uid;
                    }
                    Integer trackedUid = (Integer) guard.trackedUid;
                    if (trackedUid != null && trackedUid.intValue() == this.uid && !this.enabled) {
                        guard.markVideoOff(true);
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                RtcManager rtcManager3 = this.manager;
                rtcManager3.eventLog.send("onUserMuteVideo", MapsKt.mapOf(new Pair("remote_uid", Long.valueOf(this.uid & 4294967295L)), new Pair("muted", Boolean.valueOf(this.enabled))));
                if (rtcManager3.videoEnabled) {
                    RemoteVideoTracker guard = rtcManager3.uidGuard;
                    if ((Integer) guard.trackedUid == null) {
                        guard.trackedUid = this.uid;
                    }
                    Integer trackedUid = (Integer) guard.trackedUid;
                    // Here the flag means "muted", so a set flag stops the video
                    if (trackedUid != null && trackedUid.intValue() == this.uid && this.enabled) {
                        guard.markVideoOff(true);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
