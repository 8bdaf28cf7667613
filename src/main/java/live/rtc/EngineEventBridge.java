/*
 * Forwards Agora engine callbacks into RtcManager without handling any of them itself. Each
 * callback wraps its arguments in an action object and hands it to RtcManager.postToMain, so the
 * handling runs on the main looper rather than on the thread the engine calls from. Callbacks that
 * share an action class pass a trailing integer tag, which tells that class which event it came
 * from.
 */
package live.rtc;

import io.agora.rtc2.IRtcEngineEventHandler;

public final class EngineEventBridge extends IRtcEngineEventHandler {
    public final RtcManager manager;

    public EngineEventBridge(RtcManager rtcManager) {
        super();
        this.manager = rtcManager;
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onConnectionStateChanged(int i, int i2) {
        // This uses a different RtcEventAction constructor, with the manager second and no kind
        // tag, from the one onUserJoined and onUserOffline use.
        RtcManager.postToMain(this.manager, new RtcEventAction(i, this.manager, i2));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onError(int i) {
        RtcManager.postToMain(this.manager, new RtcDispatchAction(this.manager, i, 0));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onJoinChannelSuccess(String str, int i, int i2) {
        // Tag 0 marks a first join; onRejoinChannelSuccess passes the same channel, uid and
        // elapsed values with tag 1.
        RtcManager.postToMain(this.manager, new JoinResultAction(this.manager, str, i, i2, 0));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onRejoinChannelSuccess(String str, int i, int i2) {
        RtcManager.postToMain(this.manager, new JoinResultAction(this.manager, str, i, i2, 1));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onRemoteVideoStateChanged(int i, int i2, int i3, int i4) {
        RtcManager.postToMain(this.manager, new RemoteVideoStateAction(this.manager, i, i2, i3, i4));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onRequestToken() {
        // Tag 0 marks a token request and tag 1 a token that is about to expire; both go through
        // the same TokenAction.
        RtcManager.postToMain(this.manager, new TokenAction(this.manager, 0));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onTokenPrivilegeWillExpire(String str) {
        RtcManager.postToMain(this.manager, new TokenAction(this.manager, 1));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onUserEnableLocalVideo(int i, boolean z) {
        // Tags 0, 1 and 2 select the enable-local-video, enable-video and mute-video branches of
        // VideoStateEvent.invoke, which treats any tag other than 0 or 1 as mute.
        RtcManager.postToMain(this.manager, new VideoStateEvent(this.manager, i, z, 0));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onUserEnableVideo(int i, boolean z) {
        RtcManager.postToMain(this.manager, new VideoStateEvent(this.manager, i, z, 1));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onUserJoined(int i, int i2) {
        // Tag 1 marks a user joining; onUserOffline passes the same argument layout with tag 2.
        RtcManager.postToMain(this.manager, new RtcEventAction(this.manager, i, i2, 1));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onUserMuteVideo(int i, boolean z) {
        RtcManager.postToMain(this.manager, new VideoStateEvent(this.manager, i, z, 2));
    }

    @Override // io.agora.rtc2.IRtcEngineEventHandler
    public final void onUserOffline(int i, int i2) {
        RtcManager.postToMain(this.manager, new RtcEventAction(this.manager, i, i2, 2));
    }
}
