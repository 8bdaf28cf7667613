/*
 * An immutable value holding the account, room, user id, desired and joined room ids, error code
 * and kind, and a recoverable flag, with value equality over all eight fields. RoomSnapshotHandler
 * gets it from ImManager.toSnapshot for each ServerConfig snapshot and dispatches it.
 */
package app.chatroom;

import kotlin.jvm.internal.Intrinsics;

public final class RoomState {

    public final String account;
    public final String room;
    public final String userId;
    public final String desiredRoomId;
    public final String joinedRoomId;
    /**
     * The error fields, and the id fields other than account and room, may be null; each null
     * hashes as 0.
     */
    public final Integer errorCode;
    public final String errorKind;
    public final boolean recoverable;

    public RoomState(
            String account,
            String room,
            String userId,
            String desiredRoomId,
            String joinedRoomId,
            Integer errorCode,
            String errorKind,
            boolean recoverable
    ) {
        this.account = account;
        this.room = room;
        this.userId = userId;
        this.desiredRoomId = desiredRoomId;
        this.joinedRoomId = joinedRoomId;
        this.errorCode = errorCode;
        this.errorKind = errorKind;
        this.recoverable = recoverable;
    }

    @Override
    public boolean equals(Object __other) {
        if (this == __other) return true;
        if (!(__other instanceof RoomState)) return false;
        RoomState other = (RoomState) __other;
        if (!Intrinsics.areEqual(this.account, other.account)) return false;
        if (!Intrinsics.areEqual(this.room, other.room)) return false;
        if (!Intrinsics.areEqual(this.userId, other.userId)) return false;
        if (!Intrinsics.areEqual(this.desiredRoomId, other.desiredRoomId)) return false;
        if (!Intrinsics.areEqual(this.joinedRoomId, other.joinedRoomId)) return false;
        // Boxed error codes are compared by value through areEqual, so two separately boxed codes
        // of 7 count as equal.
        if (!Intrinsics.areEqual(this.errorCode, other.errorCode)) return false;
        if (!Intrinsics.areEqual(this.errorKind, other.errorKind)) return false;
        if (this.recoverable != other.recoverable) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // account and room are hashed without a null check, so hashCode needs both to be non-null,
        // while equals accepts nulls in every field.
        int result = account.hashCode();
        result = result * 31 + room.hashCode();
        result = result * 31 + (userId != null ? userId.hashCode() : 0);
        result = result * 31 + (desiredRoomId != null ? desiredRoomId.hashCode() : 0);
        result = result * 31 + (joinedRoomId != null ? joinedRoomId.hashCode() : 0);
        result = result * 31 + (errorCode != null ? errorCode.hashCode() : 0);
        result = result * 31 + (errorKind != null ? errorKind.hashCode() : 0);
        // recoverable takes part in both equals and hashCode, so two states that differ only in
        // this flag are different.
        result = result * 31 + Boolean.hashCode(recoverable);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder __sb = new StringBuilder();
        // The string form is labelled State(...) rather than with the class name, and it lists
        // every field in declaration order.
        __sb.append("State(");
        __sb.append("account=").append(account).append(", ");
        __sb.append("room=").append(room).append(", ");
        __sb.append("userId=").append(userId).append(", ");
        __sb.append("desiredRoomId=").append(desiredRoomId).append(", ");
        __sb.append("joinedRoomId=").append(joinedRoomId).append(", ");
        __sb.append("errorCode=").append(errorCode).append(", ");
        __sb.append("errorKind=").append(errorKind).append(", ");
        __sb.append("recoverable=").append(recoverable);
        __sb.append(')');
        return __sb.toString();
    }
}
