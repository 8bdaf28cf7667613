/*
 * Immutable record of a room-leave registration: whether it was accepted, the IM manager involved,
 * and the room job. The fields are typed Object, so the typed getters cast back to ImManager and
 * Job. equals and hashCode cover all three fields, with nulls compared and hashed as equal and
 * zero.
 */
package app.bridge;

import app.chatroom.ImManager;

/**
 * 離開房間的登記結果：是否接受、IM 管理器與房間協程。
 */
public final class LeaveRegistration {
    public final boolean accepted;
    public final Object manager;
    public final Object roomJob;

    public LeaveRegistration(boolean accepted, ImManager imManager, kotlinx.coroutines.Job job) {
        this.accepted = accepted;
        this.manager = imManager;
        this.roomJob = job;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof LeaveRegistration) {
                LeaveRegistration leaveRegistration = (LeaveRegistration) obj;
                // The boolean is compared first, then both references through null-tolerant
                // areEqual.
                if (this.accepted == leaveRegistration.accepted && kotlin.jvm.internal.Intrinsics.areEqual(this.manager, leaveRegistration.manager) && kotlin.jvm.internal.Intrinsics.areEqual(this.roomJob, leaveRegistration.roomJob)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The usual 31-multiplier fold: a null manager or job contributes 0 at its step.
        int hashCode = Boolean.hashCode(this.accepted) * 31;
        Object obj = this.manager;
        int hashCodeC = (hashCode + (obj == null ? 0 : obj.hashCode())) * 31;
        Object obj2 = this.roomJob;
        return hashCodeC + (obj2 != null ? obj2.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "LeaveRegistration(accepted=" + this.accepted + ", manager=" + this.manager + ", roomJob=" + this.roomJob + ")";
    }

    /** The IM owner whose room is left (read by SdkRuntime as {@code owner}). */
    public final ImManager getOwner() {
        // Throws ClassCastException only if the field ever holds something other than an
        // ImManager, which this constructor prevents.
        return (ImManager) this.manager;
    }

    /** The pending room job to cancel (read by SdkRuntime as {@code pendingJob}). */
    public final kotlinx.coroutines.Job getPendingJob() {
        return (kotlinx.coroutines.Job) this.roomJob;
    }
}
