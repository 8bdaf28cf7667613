package io.agora.rtc2;

/**
 * Stand-in for Agora RTC 4.x {@code io.agora.rtc2.IRtcEngineEventHandler} (not served): the
 * engine's callbacks, each a no-op unless overridden. The stand-in engine calls them from its own
 * event thread, as the real SDK calls them from its worker thread.
 */
public abstract class IRtcEngineEventHandler {
    /** Statistics handed to {@link #onLeaveChannel}; the stand-in fills the call duration. */
    public static class RtcStats {
        public int totalDuration;
        public int users;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onUserEnableLocalVideo(int uid, boolean enabled) {
    }

    public void onUserEnableVideo(int uid, boolean enabled) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onRequestToken() {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }

    public void onError(int err) {
    }
}
