/*
 * Holds the per-message delays and the completion delay that deliverHistory computes, with value
 * equality over both.
 */
package app.chatroom;

import java.util.List;

public final class RoomHistoryRevealSchedule {

    /**
     * Typed as Object but set from the constructor's List; deliverHistory casts it back to a List
     * to read each delay by index.
     */
    public final Object messageDelaysMs;
    public final long completionDelayMs;

    public RoomHistoryRevealSchedule(long completionDelayMs, List messageDelaysMs) {
        this.messageDelaysMs = messageDelaysMs;
        this.completionDelayMs = completionDelayMs;
    }

    @Override
    public boolean equals(Object __other) {
        if (this == __other) return true;
        if (!(__other instanceof RoomHistoryRevealSchedule)) return false;
        RoomHistoryRevealSchedule other = (RoomHistoryRevealSchedule) __other;
        if (!(this.messageDelaysMs == other.messageDelaysMs || this.messageDelaysMs.equals(other.messageDelaysMs))) return false;
        if (this.completionDelayMs != other.completionDelayMs) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // equals and hashCode call methods on the delay list, so they need it to be non-null; two
        // schedules with equal lists and equal completion delays are equal.
        int result = messageDelaysMs.hashCode();
        result = result * 31 + Long.hashCode(completionDelayMs);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder __sb = new StringBuilder();
        __sb.append("RoomHistoryRevealSchedule(");
        __sb.append("messageDelaysMs=").append(messageDelaysMs).append(", ");
        __sb.append("completionDelayMs=").append(completionDelayMs);
        __sb.append(')');
        return __sb.toString();
    }
}
