/*
 * Deferred handlers for three engine callbacks, chosen by variant: 0 is a connection state change,
 * 1 a remote user joining, and any other value a remote user going offline. Each logs an event
 * first and then updates AudioRouteManager.joined, the remote video tracker and the manager's
 * listeners. In the three-argument constructor, $uid holds the state and $stats the reason. In the
 * four-argument one, $uid is the remote uid and $stats the elapsed time or the offline reason.
 */
package live.rtc;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import callstate.RemoteVideoTracker;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

public final class RtcEventAction extends Lambda implements Function0 {
    public final int variant;
    public final int $stats;
    public final int $uid;
    public final RtcManager this$0;

    public RtcEventAction(int state, RtcManager rtcManager, int reason) {
        super(0);
        this.variant = 0;
        this.this$0 = rtcManager;
        this.$uid = state;
        this.$stats = reason;
    }

    public RtcEventAction(RtcManager rtcManager, int uid, int stats, int variant) {
        super(0);
        this.variant = variant;
        this.this$0 = rtcManager;
        this.$uid = uid;
        this.$stats = stats;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                int state = this.$uid;
                // Maps states 1 to 5 to names; any other value, such as 0 or 6, is logged as
                // "UNKNOWN".
                String stateName = state != 1 ? state != 2 ? state != 3 ? state != 4 ? state != 5 ? "UNKNOWN" : "FAILED" : "RECONNECTING" : "CONNECTED" : "CONNECTING" : "DISCONNECTED";
                RtcManager rtcManager = this.this$0;
                AudioRouteManager audioRouteManager = rtcManager.audioRouter;
                rtcManager.eventLog.emit("onConnectionStateChanged", MapsKt.mapOf(new Pair[]{new Pair("state", Integer.valueOf(state)), new Pair("state_name", stateName), new Pair("reason", Integer.valueOf(this.$stats))}));
                // State 3 re-applies the speaker route and reports true. States 1, 4 and 5 clear
                // joined, so the next connection routes audio again, and report false. State 2 and
                // any other state are only logged.
                if (state != 1) {
                    if (state == 3) {
                        audioRouteManager.enforceSpeakerphone();
                        rtcManager.remoteStateListener.invoke(Boolean.TRUE);
                    } else if (state == 4 || state == 5) {
                        audioRouteManager.joined = false;
                        rtcManager.remoteStateListener.invoke(Boolean.FALSE);
                    }
                } else {
                    audioRouteManager.joined = false;
                    rtcManager.remoteStateListener.invoke(Boolean.FALSE);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                RtcManager rtcManager = this.this$0;
                rtcManager.eventLog.emit("onUserJoined", MapsKt.mapOf(new Pair[]{new Pair("remote_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new Pair("sdk_elapsed_ms", Integer.valueOf(this.$stats))}));
                if (rtcManager.videoEnabled) {
                    RemoteVideoTracker guard = rtcManager.uidGuard;
                    // Only the first joiner becomes tracked, but every joiner's uid is passed to
                    // setupRemoteVideo with the shared remoteView.
                    if (guard.trackedUid == null) {
                        guard.trackedUid = Integer.valueOf(this.$uid);
                    }
                    RtcEngine rtcEngine = rtcManager.engine;
                    if (rtcEngine != null) {
                        rtcEngine.setupRemoteVideo(new VideoCanvas(rtcManager.remoteView, 1, this.$uid));
                    }
                }
                // Reports true to localStateListener for each joiner, even when video is off.
                rtcManager.localStateListener.invoke(Boolean.TRUE);
                return Unit.INSTANCE;
            }
            default: {
                RtcManager rtcManager = this.this$0;
                rtcManager.eventLog.emit("onUserOffline", MapsKt.mapOf(new Pair[]{new Pair("remote_uid", Long.valueOf(this.$uid & 0xFFFFFFFFL)), new Pair("reason", Integer.valueOf(this.$stats))}));
                rtcManager.localStateListener.invoke(Boolean.FALSE);
                if (rtcManager.videoEnabled) {
                    RemoteVideoTracker guard = rtcManager.uidGuard;
                    Integer num = guard.trackedUid;
                    int uid = this.$uid;
                    // Only the tracked uid going offline ends tracking and clears muted, so the
                    // next joiner or state event can be adopted.
                    if (num != null && num.intValue() == uid) {
                        guard.trackedUid = null;
                        guard.setMuted(false);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
