package live.rtc;

/** Told when a warm (ex-connection) room shows its first video frame, or plays its first audio. */
public interface FirstFrameListener {
    void onFirstFrame(String roomId, int uid);
}
