package io.agora.rtc2;

/** Stand-in for Agora RTC 4.x {@code io.agora.rtc2.RtcConnection} (not served): a channel and the local uid in it. */
public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection() {
    }

    public RtcConnection(String channelId, int localUid) {
        this.channelId = channelId;
        this.localUid = localUid;
    }

    @Override
    public String toString() {
        return "RtcConnection{channelId=" + channelId + ", localUid=" + localUid + "}";
    }
}
