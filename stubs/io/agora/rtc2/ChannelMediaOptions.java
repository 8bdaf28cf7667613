package io.agora.rtc2;

/**
 * Stand-in for Agora RTC 4.x {@code io.agora.rtc2.ChannelMediaOptions} (not served). A null field
 * leaves the channel's current setting as it is, as in the real SDK.
 */
public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Integer channelProfile;
    public Integer audienceLatencyLevel;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public String token;
}
