/*
 * Immutable value holding one slot's room, channel, host and remote uids, view, connection,
 * first-frame and joined flags, and local uid. equals compares all nine fields, hashCode folds
 * them in the same order so that equal snapshots hash alike, and toString prints each one by name.
 */
package live.rtc;

import android.view.TextureView;

import kotlin.jvm.internal.Intrinsics;

import io.agora.rtc2.RtcConnection;

public final class SlotSnapshot {
    public final String roomId;
    public final String channel;
    public final int hostUid;
    public final int remoteUid;
    public final TextureView textureView;
    public final RtcConnection connection;
    public final boolean firstFrame;
    public final boolean joined;
    public final int localUid;

    public SlotSnapshot(String roomId, String channel, int hostUid, int remoteUid,
                        TextureView textureView, RtcConnection connection,
                        boolean firstFrame, boolean joined, int localUid) {
        // Only roomId is null-checked on construction; every other field is stored as given.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        this.roomId = roomId;
        this.channel = channel;
        this.hostUid = hostUid;
        this.remoteUid = remoteUid;
        this.textureView = textureView;
        this.connection = connection;
        this.firstFrame = firstFrame;
        this.joined = joined;
        this.localUid = localUid;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SlotSnapshot)) return false;
        SlotSnapshot other = (SlotSnapshot) obj;
        if (!Intrinsics.areEqual(this.roomId, other.roomId)) return false;
        if (!this.channel.equals(other.channel)) return false;
        if (this.hostUid != other.hostUid) return false;
        if (this.remoteUid != other.remoteUid) return false;
        // areEqual treats two null views as equal; non-null views use their own equals.
        if (!Intrinsics.areEqual(this.textureView, other.textureView)) return false;
        if (!this.connection.equals(other.connection)) return false;
        if (this.firstFrame != other.firstFrame) return false;
        if (this.joined != other.joined) return false;
        return this.localUid == other.localUid;
    }

    @Override
    public final int hashCode() {
        // The hash starts from roomId, then adds channel, the two uids, the view (0 when null),
        // connection, the two flags and localUid. Each step multiplies by 31, so field order
        // changes the result.
        int hashCode = util.Outlines.mixString(this.roomId.hashCode() * 31, 31, this.channel);
        hashCode = util.Outlines.mixInt(this.hostUid, hashCode, 31);
        hashCode = util.Outlines.mixInt(this.remoteUid, hashCode, 31);
        TextureView textureView = this.textureView;
        hashCode = (hashCode + (textureView == null ? 0 : textureView.hashCode())) * 31;
        hashCode = util.Outlines.mixBoolean(
                util.Outlines.mixBoolean((this.connection.hashCode() + hashCode) * 31, 31, this.firstFrame),
                31, this.joined);
        // localUid is added last, without a further multiply.
        return Integer.hashCode(this.localUid) + hashCode;
    }

    @Override
    public final String toString() {
        // Output has the form SlotSnapshot(roomId=r1, channel=c1, hostUid=5, ..., localUid=9),
        // closed with a parenthesis by appendAndClose.
        StringBuilder sb = new StringBuilder("SlotSnapshot(roomId=");
        sb.append(this.roomId);
        sb.append(", channel=");
        sb.append(this.channel);
        sb.append(", hostUid=");
        sb.append(this.hostUid);
        sb.append(", remoteUid=");
        sb.append(this.remoteUid);
        sb.append(", textureView=");
        sb.append(this.textureView);
        sb.append(", connection=");
        sb.append(this.connection);
        sb.append(", firstFrame=");
        sb.append(this.firstFrame);
        sb.append(", joined=");
        sb.append(this.joined);
        sb.append(", localUid=");
        return util.Outlines.appendAndClose(sb, this.localUid, ')');
    }
}
