package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

/**
 * Stand-in for Agora RTC 4.x {@code io.agora.rtc2.RtcEngineEx} (not served): the engine with
 * extra channel connections, each joined with its own handler and addressed by its
 * {@link RtcConnection}. The stand-in engine behind {@link RtcEngine#create} is one.
 */
public abstract class RtcEngineEx extends RtcEngine {
    public abstract int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                                      IRtcEngineEventHandler eventHandler);

    public abstract int leaveChannelEx(RtcConnection connection);

    public abstract int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection);

    public abstract int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection);

    public abstract int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection);

    public abstract int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection);

    public abstract int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection);

    public abstract int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection);

    public abstract int adjustUserPlaybackSignalVolumeEx(int uid, int volume, RtcConnection connection);
}
