package live.rtc;

import android.view.TextureView;

import kotlin.jvm.internal.Intrinsics;

import io.agora.rtc2.RtcConnection;

/**
 * Mutable per-room state. A new slot starts with no view or renderer, generation 0 and no first
 * frame reported.
 */
public final class RtcSlot {
    public final String channel;
    public final String roomId;
    public final RtcConnection connection;
    public int remoteUid;
    public int localUid;
    public TextureView textureView;
    public JoinState joinState;
    public int firstFrameUid;
    public boolean firstFrameReported;
    public boolean ready;
    public boolean released;
    public HostSearchContinuation renderer;
    /**
     * Posted tasks capture this value and drop themselves if it has changed by the time they run.
     */
    public int generation;
    public boolean awaitingFirstFrame;
    /** The remote uid bound to this slot's canvas (0 until a user joins or a promotion binds one). */
    public int uid;
    /** Shown on screen (the registry's show/hide). */
    public boolean visible;
    /** The slot in use as the primary room. */
    public boolean active;
    /** Video subscribed and rendered to the slot's view. */
    public boolean subscribed;

    public RtcSlot(String roomId, String channel, RtcConnection connection,
                   int remoteUid, int localUid, JoinState joinState) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(joinState, "joinState");
        this.roomId = roomId;
        this.channel = channel;
        this.connection = connection;
        this.remoteUid = remoteUid;
        this.localUid = localUid;
        this.textureView = null;
        this.joinState = joinState;
        this.firstFrameUid = 0;
        this.firstFrameReported = false;
        this.ready = false;
        this.released = false;
        this.renderer = null;
        this.generation = 0;
        this.awaitingFirstFrame = false;
    }

    // Kotlin callers' names (RoomPromoteTask): state is joinState, hostUid the host uid given at
    // preload (remoteUid), frameRendered the first-frame flag.
    public JoinState getState() {
        return joinState;
    }

    public int getHostUid() {
        return remoteUid;
    }

    public boolean getFrameRendered() {
        return firstFrameReported;
    }
}
