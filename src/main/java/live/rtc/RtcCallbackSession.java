/*
 * Immutable record of the context an RTC callback was issued under, with matches() deciding
 * whether a later callback still belongs to it. A callback matches when generation, room id and
 * channel agree, its join generation equals either the active or the awaiting default generation,
 * and its uid fits the expected host. equals, hashCode and toString cover all six fields.
 */
package live.rtc;

import kotlin.jvm.internal.Intrinsics;

public final class RtcCallbackSession {
    public final String channel;
    public final int expectedHostUid;
    public final int generation;
    public final String roomId;
    public final int activeDefaultGeneration;
    public final int awaitingDefaultJoinGeneration;

    /**
     * The parameter order is generation, roomId, channel, expectedHostUid,
     * activeDefaultGeneration, awaitingDefaultJoinGeneration, which differs from the order in
     * which the fields are declared.
     */
    public RtcCallbackSession(int i, String str, String str2, int i2, int i3, int i4) {
        this.generation = i;
        this.roomId = str;
        this.channel = str2;
        this.expectedHostUid = i2;
        this.activeDefaultGeneration = i3;
        this.awaitingDefaultJoinGeneration = i4;
    }

    public final boolean matchesHostUid(int hostUid) {
        // A nonpositive expected uid accepts any host. For example, an expected uid of 0 matches
        // uid 42, while an expected uid of 42 matches only 42.
        return this.expectedHostUid <= 0 || hostUid == this.expectedHostUid;
    }

    public final boolean matches(String roomId, int generation, int joinGeneration, String channel, int expectedUid) {
        if (this.generation != generation) {
            return false;
        }
        // A null or empty stored room id never matches, not even an empty argument; the same rule
        // applies to channel below.
        if (this.roomId == null || (this.roomId == null || this.roomId.length() == 0) ||
            !Intrinsics.areEqual(this.roomId, roomId)) {
            return false;
        }
        if (this.channel == null || (this.channel == null || this.channel.length() == 0) ||
            !Intrinsics.areEqual(this.channel, channel)) {
            return false;
        }
        // Either stored generation is accepted. For example, active 3 and awaiting 4 let join
        // generations 3 and 4 through, but not 5.
        if (this.activeDefaultGeneration != joinGeneration && this.awaitingDefaultJoinGeneration != joinGeneration) {
            return false;
        }
        // A nonpositive uid argument skips the host check entirely.
        return expectedUid <= 0 || matchesHostUid(expectedUid);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtcCallbackSession)) {
            return false;
        }
        RtcCallbackSession other = (RtcCallbackSession) obj;
        if (this.generation != other.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(this.roomId, other.roomId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channel, other.channel)) {
            return false;
        }
        if (this.expectedHostUid != other.expectedHostUid) {
            return false;
        }
        if (this.activeDefaultGeneration != other.activeDefaultGeneration) {
            return false;
        }
        return this.awaitingDefaultJoinGeneration == other.awaitingDefaultJoinGeneration;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order equals checks them, multiplying by 31 each step,
        // with null strings counting as 0, so equal sessions hash alike.
        int result = Integer.hashCode(this.generation) * 31;
        String str = this.roomId;
        result = (result + (str == null ? 0 : str.hashCode())) * 31;
        str = this.channel;
        result = (result + (str == null ? 0 : str.hashCode())) * 31;
        result = util.Outlines.mixInt(this.expectedHostUid, result, 31);
        result = util.Outlines.mixInt(this.activeDefaultGeneration, result, 31);
        return result + Integer.hashCode(this.awaitingDefaultJoinGeneration);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RtcCallbackSession(generation=");
        sb.append(this.generation);
        sb.append(", roomId=");
        sb.append(this.roomId);
        sb.append(", channel=");
        sb.append(this.channel);
        sb.append(", expectedHostUid=");
        sb.append(this.expectedHostUid);
        sb.append(", activeDefaultGeneration=");
        sb.append(this.activeDefaultGeneration);
        sb.append(", awaitingDefaultJoinGeneration=");
        return util.Outlines.appendAndClose(sb, this.awaitingDefaultJoinGeneration, ')');
    }
}
