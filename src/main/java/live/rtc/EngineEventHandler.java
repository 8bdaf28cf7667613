package live.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import io.agora.rtc2.IRtcEngineEventHandler;

/**
 * The default channel's engine handler of RtcController (its {@code engineEvents}). Each callback
 * is taken to the main thread through {@link RtcController#postOnMain}, which drops it if the join
 * it belongs to is no longer current: joined marks the engine ready and re-applies the gate; the
 * host joining or decoding activates the remote stream and binds its canvas; the host's first
 * frame reports the first frame; the host leaving, its video stopping for good or a failed
 * connection is a stream loss; the channel left runs a parked rejoin; token expiry is reported as
 * a room event; errors before the join completes fail the join.
 */
public final class EngineEventHandler extends IRtcEngineEventHandler {
    public final RtcController controller;

    public EngineEventHandler(RtcController controller) {
        this.controller = controller;
    }

    private void post(String event, int uid, boolean cleanupOnDrop, Function0 action) {
        controller.postOnMain(RtcController.snapshotSession(controller), event, uid, cleanupOnDrop, action);
    }

    private boolean isHost(int uid) {
        int host = controller.hostUid;
        return host == 0 || host == uid;
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        post("joined", 0, false, () -> {
            RtcController c = controller;
            c.engineReady = true;
            synchronized (c.lock) {
                c.pendingJoinGen = -1;
            }
            c.log("RTC_JOINED room=" + c.currentRoom + " ch=" + channel + " uid=" + uid + " t=" + elapsed);
            RtcController.applyRemoteGate(c, "joined");
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        if (!isHost(uid)) {
            return;
        }
        post("user_joined", uid, true, () -> {
            controller.activateRemote(uid);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        if (!isHost(uid)) {
            return;
        }
        post("first_frame", uid, true, () -> {
            RtcController.onHostFirstFrame(uid, controller);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        if (!isHost(uid)) {
            return;
        }
        if (state == 2) {
            post("video_decoding", uid, true, () -> {
                controller.activateRemote(uid);
                return Unit.INSTANCE;
            });
        } else if (state == 0 && (reason == 5 || reason == 7)) {
            post("video_stopped", uid, false, () -> {
                controller.onStreamLost(reason == 7 ? "host_offline" : "host_video_muted");
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        if (!isHost(uid)) {
            return;
        }
        post("user_offline", uid, false, () -> {
            controller.onStreamLost("host_offline");
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        if (state == 5) {
            post("connection_failed", 0, false, () -> {
                controller.onStreamLost("connection_failed");
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        // Not tied to the join that left: a parked rejoin has already moved the generation on.
        controller.mainHandler.post(() -> {
            RtcController c = controller;
            c.engineReady = false;
            if (c.joinDeferred && c.pendingJoin != null) {
                c.joinDeferred = false;
                RtcController.runPendingJoin(c);
            }
        });
    }

    @Override
    public void onTokenPrivilegeWillExpire(String token) {
        post("token_will_expire", 0, false, () -> tokenEvent("token_will_expire"));
    }

    @Override
    public void onRequestToken() {
        post("token_expired", 0, false, () -> tokenEvent("token_expired"));
    }

    private Object tokenEvent(String tag) {
        RtcController c = controller;
        c.log("RTC_TOKEN room=" + c.currentRoom + " event=" + tag);
        Function2 listener = c.onRoomEvent;
        if (listener != null) {
            listener.invoke(c.hostUid, tag);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onError(int err) {
        post("error", 0, false, () -> {
            RtcController c = controller;
            c.log("RTC_ERROR code=" + err + " room=" + c.currentRoom);
            // Invalid app id or token, or a refused join, while the join is still pending.
            boolean joinError = err == 17 || err == 101 || err == 102 || err == 109 || err == 110;
            if (joinError && !c.engineReady && c.onJoinFailed != null) {
                c.onJoinFailed.invoke("rtc error " + err);
            }
            return Unit.INSTANCE;
        });
    }
}
