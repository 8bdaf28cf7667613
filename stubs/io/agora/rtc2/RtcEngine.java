package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

/**
 * Stand-in for Agora RTC 4.x {@code io.agora.rtc2.RtcEngine} (not served), with the members the
 * SDK calls. There is one engine per process, as in the real SDK: {@link #create} makes it (or
 * returns the live one, adding the new config's handler) and {@link #destroy} ends it. The engine
 * keeps the channel state its calls give it and answers through its handlers on its own thread
 * (joined, user joined, first remote frame, left, token expiry); it draws no pixels. Remote users
 * come from {@link StandInNetwork}. Return codes: 0 ok, -2 bad argument, -7 engine destroyed,
 * -8 wrong state (for example leaving or renewing while not in a channel), -17 already joined.
 */
public abstract class RtcEngine {
    private static StandInEngine instance;

    public static synchronized RtcEngine create(RtcEngineConfig config) {
        if (config == null || config.mContext == null || config.mAppId == null || config.mAppId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtcEngine.create: context and appId are required");
        }
        if (instance == null) {
            instance = new StandInEngine(config.mAppId);
        }
        instance.addHandler(config.mEventHandler);
        return instance;
    }

    public static synchronized void destroy() {
        StandInEngine engine = instance;
        instance = null;
        if (engine != null) {
            engine.release();
        }
    }

    public abstract void addHandler(IRtcEngineEventHandler handler);

    public abstract int enableAudio();

    public abstract int enableVideo();

    public abstract int enableLocalVideo(boolean enabled);

    public abstract int setupLocalVideo(VideoCanvas canvas);

    public abstract int setupRemoteVideo(VideoCanvas canvas);

    public abstract int startPreview();

    public abstract int stopPreview();

    public abstract int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options);

    public abstract int leaveChannel();

    public abstract int updateChannelMediaOptions(ChannelMediaOptions options);

    public abstract int renewToken(String token);

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int muteLocalVideoStream(boolean muted);

    public abstract int muteRemoteAudioStream(int uid, boolean muted);

    public abstract int muteRemoteVideoStream(int uid, boolean muted);

    public abstract int muteAllRemoteAudioStreams(boolean muted);

    public abstract int muteAllRemoteVideoStreams(boolean muted);

    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean speaker);

    public abstract int setEnableSpeakerphone(boolean enabled);

    public abstract boolean isSpeakerphoneEnabled();
}
