package live.rtc;

/** One audience join as RtcController.joinChannel runs it: the join generation, room, channel credentials, local uid and host uid. */
public final class JoinParams {
    public final int generation;
    public final String roomId;
    public final String channel;
    public final String token;
    public final String appId;
    public final int uid;
    public final int hostUid;

    public JoinParams(int generation, String roomId, String channel, String token, String appId, int uid, int hostUid) {
        this.generation = generation;
        this.roomId = roomId;
        this.channel = channel;
        this.token = token;
        this.appId = appId;
        this.uid = uid;
        this.hostUid = hostUid;
    }
}
