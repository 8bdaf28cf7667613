/*
 * A value pair of a room id and a join generation. BoundRoomCallback compares the current binding
 * against its own id and generation, so a callback bound to an older join or to another room
 * delivers nothing.
 */
package app.chatroom;

import kotlin.jvm.internal.Intrinsics;

public final class RoomBinding {

    public final String roomId;
    public final long generation;

    public RoomBinding(String roomId, long generation) {
        this.roomId = roomId;
        this.generation = generation;
    }

    @Override
    public boolean equals(Object __other) {
        if (this == __other) return true;
        if (!(__other instanceof RoomBinding)) return false;
        RoomBinding other = (RoomBinding) __other;
        // Equality needs both parts to match, so the same room with generation 3 and with
        // generation 4 are different bindings; two null room ids compare equal.
        if (!Intrinsics.areEqual(this.roomId, other.roomId)) return false;
        if (this.generation != other.generation) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null room id hashes as 0, which stays consistent with equals treating two null ids as
        // equal.
        int result = roomId != null ? roomId.hashCode() : 0;
        result = result * 31 + Long.hashCode(generation);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder __sb = new StringBuilder();
        __sb.append("RoomBinding(");
        __sb.append("roomId=").append(roomId).append(", ");
        __sb.append("generation=").append(generation);
        __sb.append(')');
        return __sb.toString();
    }
}
