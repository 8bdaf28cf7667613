package state;

/**
 * The paused/hidden state of the room session that RtcController covers its video for: the room
 * it belongs to, and whether that room is paused or hidden (RtcController.shouldCover).
 */
public final class AudioState {
    public Object roomId;
    public boolean paused;
    public boolean hidden;
}
